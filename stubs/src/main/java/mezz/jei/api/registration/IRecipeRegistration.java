// Stand-in for JEI's IRecipeRegistration: what plugins register; here it keeps the ingredient info pages.
package mezz.jei.api.registration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import mezz.jei.api.ingredients.IIngredientType;

import net.minecraft.network.chat.Component;

public interface IRecipeRegistration {
    <T> void addIngredientInfo(T ingredient, IIngredientType<T> ingredientType, Component... descriptionComponents);

    // Host side: the info pages added so far, in order.
    List<IngredientInfo> getIngredientInfo();

    // One info page: an ingredient, its type and its lines of text.
    record IngredientInfo(Object ingredient, IIngredientType<?> type, List<Component> lines) {
    }

    // Host side: a registration that keeps every page added to it.
    static IRecipeRegistration create() {
        List<IngredientInfo> pages = new ArrayList<>();
        return new IRecipeRegistration() {
            @Override
            public <T> void addIngredientInfo(T ingredient, IIngredientType<T> type, Component... lines) {
                pages.add(new IngredientInfo(ingredient, type, List.of(lines)));
            }

            @Override
            public List<IngredientInfo> getIngredientInfo() {
                return Collections.unmodifiableList(pages);
            }
        };
    }
}
