package com.elviza.compat.kubejs;

import com.elviza.data.MonetaryDatabase;

import dev.latvian.mods.kubejs.event.EventJS;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * KubeJS-facing wrapper for the contract database.
 * Exposes `event.add(...)`, `event.addSimple(...)`, and `event.remove(...)`.
 */
public class MonetaryContractsEventJS extends EventJS {

    /**
     * Register a custom multi-line contract.
     * @param id contract string id
     * @param name display name
     * @param tech tech unlock string
     * @param pay base credit payout
     * @param rep reputation rewarded
     * @param rp research points rewarded
     * @param repeat repeatable flag
     * @param lines target item lines list
     */
    public void add(String id, String name, String tech, long pay, long rep, long rp, boolean repeat, List<Map<String, Object>> lines) {
        MonetaryDatabase.Contract contract = new MonetaryDatabase.Contract();
        contract.id = id;
        contract.name = name;
        contract.tech = tech != null ? tech : "";
        contract.pay = pay;
        contract.rep = rep;
        contract.rp = rp;
        contract.repeat = repeat;
        contract.lines = new ArrayList<>();

        if (lines != null) {
            for (Map<String, Object> lineMap : lines) {
                MonetaryDatabase.ContractLine line = new MonetaryDatabase.ContractLine();
                line.item = String.valueOf(lineMap.getOrDefault("item", ""));
                Object countObj = lineMap.getOrDefault("count", 1);
                if (countObj instanceof Number) {
                    line.count = ((Number) countObj).intValue();
                } else {
                    try {
                        line.count = Integer.parseInt(String.valueOf(countObj));
                    } catch (Exception e) {
                        line.count = 1;
                    }
                }
                contract.lines.add(line);
            }
        }

        MonetaryDatabase.registerDynamicContract(contract);
    }

    /**
     * Convenience method to register a simple single-item contract.
     * @param id contract id
     * @param name display name
     * @param pay base credit payout
     * @param rep reputation rewarded
     * @param rp research points
     * @param item target item id (e.g. "minecraft:diamond")
     * @param count target item count
     */
    public void addSimple(String id, String name, long pay, long rep, long rp, String item, int count) {
        MonetaryDatabase.Contract contract = new MonetaryDatabase.Contract();
        contract.id = id;
        contract.name = name;
        contract.tech = "";
        contract.pay = pay;
        contract.rep = rep;
        contract.rp = rp;
        contract.repeat = true;
        contract.lines = new ArrayList<>();

        MonetaryDatabase.ContractLine line = new MonetaryDatabase.ContractLine();
        line.item = item;
        line.count = count;
        contract.lines.add(line);

        MonetaryDatabase.registerDynamicContract(contract);
    }

    /**
     * Removes a contract from the database registry.
     * @param id contract id
     */
    public void remove(String id) {
        MonetaryDatabase.removeDynamicContract(id);
    }
}
