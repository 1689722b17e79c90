/*
 * LevelTable: the hero's start values, start equipment and items, skills and level growth, per hero type
 * (Hero.extraIndex; the game has one hero, type 0). Item and skill ids are the numbers within their kind
 * (see ItemData).
 */
public final class LevelTable {

    // per hero type: { stats[27], start level (stats[19], stats[26]), max level (stats[25]) }
    public static final short[][] levelStats = { { 0, 1, 30 } };

    // per hero type: the equipment worn at the start for slots 0..4 (weapon, robe, head, pendant, boots), -1 = none
    public static final short[][] startEquips = { { 0, 1, -1, -1, -1 } };

    // per hero type: pairs (bag item, count)
    public static final short[][] startItemGrants = { { 0, 3, 2, 1 } };

    // per skill: { skill id, then the values[1] of levels 2, 3, ... }; the row length is the max level
    public static final short[][] skillTable = { { 0 }, { 1 }, { 2 } };

    // per hero type: pairs (skill id, required level), learned at character creation
    public static final short[][] skillLevelReq = { { 0, 1, 1, 1, 2, 1 } };

    // per hero type, per stat 0..11: { a, b, c, d } with stat(L) = (a*L*L*L + b*L*L + c*L + d) / 100; zero rows are skipped
    // (HP regen, attack, defence, crit %, HP, max HP, rage, max rage, dodge %, -, -, exp to the next level)
    public static final short[][][] statGrowth = { {
        { 0, 0, 10, 100 },      // HP regen 1 + L/10
        { 0, 0, 300, 700 },     // attack 3L + 7
        { 0, 0, 150, 300 },     // defence 1.5L + 3
        { 0, 0, 10, 500 },      // crit 5 + L/10 %
        { 0, 0, 0, 0 },         // HP: set to max HP
        { 0, 0, 2000, 8000 },   // max HP 20L + 80
        { 0, 0, 0, 0 },         // rage: set to max rage
        { 0, 0, 0, 10000 },     // max rage 100
        { 0, 0, 10, 300 },      // dodge 3 + L/10 %
        { 0, 0, 0, 0 },
        { 0, 0, 0, 0 },
        { 0, 2000, 3000, 5000 } // exp 20L*L + 30L + 50 (17740 at level 29)
    } };
}
