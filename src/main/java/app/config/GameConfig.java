package app.config;

public final class GameConfig {

	public short[][] slotTable;

	public short[] storedSouls;

	public byte[] levels;
	public short baseMaxMp, baseMaxHp, baseAttack, baseDefence, baseCritRate,
			baseCritBonus;
	public short[] prices;

	public GameConfig() {
		levels = new byte[] { 1, 1 };
		prices = new short[] { 450, 450 };

		baseMaxHp = 120;
		baseMaxMp = 50;
		baseAttack = 100;
		baseDefence = 20;
		baseCritRate = 5;
		baseCritBonus = 400;
		// Rows pair by index with levels, prices and storedSouls; each row sets only its first
		// entry, the rest -1.
		slotTable = new short[][] {
				new short[] { 7, -1, -1, -1, -1, -1, },
				new short[] { 10, -1, -1, -1, -1, -1, } };
		storedSouls = new short[] { 0, 0 };
	}
}
