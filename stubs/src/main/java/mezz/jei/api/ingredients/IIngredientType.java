// Stand-in for JEI's IIngredientType: the kind of ingredient (item stacks, fluids...) a page is about.
package mezz.jei.api.ingredients;

public interface IIngredientType<T> {
    // Host side: the Java class of this kind of ingredient.
    Class<? extends T> getIngredientClass();
}
