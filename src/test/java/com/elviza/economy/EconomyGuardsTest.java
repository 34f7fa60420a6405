/*
 * Pins the arithmetic guards on prices and contracts with worked numbers: the sell clamp under the
 * buy price, the capped sell bonus, the contract pay cap, the repeat-delivery cooldown and daily
 * cap, and matching items against tag paths.
 */
package com.elviza.economy;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class EconomyGuardsTest {

    @Test
    void sellPriceIsClampedUnderTheBuyPriceAndNeverNegative() {
        assertEquals(67, EconomyGuards.clampSell(100, 90));      // floor(100 * 0.95 / 1.4)
        // A sell price already under the cap of 67 is kept as it is.
        assertEquals(30, EconomyGuards.clampSell(100, 30));
        assertEquals(0, EconomyGuards.clampSell(100, -5));
        assertEquals(50, EconomyGuards.clampSell(0, 50));        // no buy price: left as it is
    }

    @Test
    void sellBonusIsCappedRoundedUpAndSaturates() {
        assertEquals(140, EconomyGuards.applySellBonus(100, 2.0));
        // A multiplier below 1 is raised to 1, so the bonus never lowers a price.
        assertEquals(100, EconomyGuards.applySellBonus(100, 0.5));
        // 1 × 1.05 = 1.05, rounded up to 2.
        assertEquals(2, EconomyGuards.applySellBonus(1, 1.05));
        assertEquals(0, EconomyGuards.applySellBonus(-3, 1.2));
        assertEquals(Long.MAX_VALUE, EconomyGuards.applySellBonus(Long.MAX_VALUE, 1.4));
    }

    @Test
    void contractPayIsCappedAtNineTenthsOfTheMaterials() {
        assertEquals(90, EconomyGuards.clampContractPay(1000, 100));
        assertEquals(40, EconomyGuards.clampContractPay(40, 100));
        assertEquals(500, EconomyGuards.clampContractPay(500, 0));
        // The exact floor of nine tenths of Long.MAX_VALUE: 9223372036854775807 × 0.9 =
        // 8301034833169298226.3.
        assertEquals(8301034833169298226L, EconomyGuards.clampContractPay(Long.MAX_VALUE, Long.MAX_VALUE)); // no overflow
    }

    @Test
    void repeatableContractsHonourCooldownAndDailyCap() {
        // As the recordDelivery results below show, the state holds the last delivery tick, the
        // day number as tick / 24000, and the deliveries made that day; here that is one delivery
        // at tick 1000 on day 0.
        long[] state = {1000, 0, 1};
        assertTrue(EconomyGuards.canDeliver(null, 5, 100, 1));
        // Only 100 ticks have passed since 1000, against a cooldown of 200. At 1300 the gap of 300
        // is enough, and −1 sets no daily cap.
        assertFalse(EconomyGuards.canDeliver(state, 1100, 200, -1));
        assertTrue(EconomyGuards.canDeliver(state, 1300, 200, -1));
        assertTrue(EconomyGuards.canDeliver(state, 500, 200, 1));  // time went back
        long[] capped = {1000, 0, 5};
        assertFalse(EconomyGuards.canDeliver(capped, 2000, 0, 5));
        assertTrue(EconomyGuards.canDeliver(capped, 24000 + 10, 0, 5)); // a new day

        assertArrayEquals(new long[]{2000, 0, 2}, EconomyGuards.recordDelivery(state, 2000));
        // 24001 / 24000 gives day 1, so the day's count restarts at 1.
        assertArrayEquals(new long[]{24001, 1, 1}, EconomyGuards.recordDelivery(state, 24001));

        // A false flag or a negative setting gives −1, meaning no cap; zero falls back to the
        // default, and a positive value is kept.
        assertEquals(-1, EconomyGuards.effectiveMaxPerDay(false, 5));
        assertEquals(-1, EconomyGuards.effectiveMaxPerDay(true, -2));
        assertEquals(EconomyGuards.DEFAULT_REPEAT_MAX_PER_DAY, EconomyGuards.effectiveMaxPerDay(true, 0));
        assertEquals(7, EconomyGuards.effectiveMaxPerDay(true, 7));
    }

    @Test
    void tagFallbackMatchesByTheWordsOfTheTagPath() {
        assertTrue(EconomyGuards.tagFallbackMatch("#forge:ingots/iron", "minecraft:iron_ingot"));
        assertTrue(EconomyGuards.tagFallbackMatch("#minecraft:logs", "minecraft:oak_log"));
        // The leading # is optional, and a null tag never matches.
        assertTrue(EconomyGuards.tagFallbackMatch("forge:gems/diamond", "minecraft:diamond"));
        assertFalse(EconomyGuards.tagFallbackMatch("#forge:ingots/iron", "minecraft:gold_ingot"));
        assertFalse(EconomyGuards.tagFallbackMatch("#forge:storage_blocks/raw/iron", "minecraft:raw_iron_block"));
        assertFalse(EconomyGuards.tagFallbackMatch(null, "minecraft:stone"));
    }
}
