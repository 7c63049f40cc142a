package app.config;

public final class GameConfig {

	public short[][] slotTable;

	public short[] slotCounts;

	public byte[] flags;
	public short baseAmount, startAmount, maxAmount, stepAmount, minAmount,
			limitAmount;
	public short[] prices;

	public GameConfig() {
		slotTable = new short[2][6];
		String[] itemNames = { "如意金箍棒", " 锁子黄金甲" };

		flags = new byte[] { 1, 1 };
		prices = new short[] { 450, 450 };

		startAmount = 120;
		baseAmount = 50;
		maxAmount = 100;
		stepAmount = 20;
		minAmount = 5;
		limitAmount = 400;
		// Rows pair by index with flags, prices and slotCounts; each row sets only its first
		// entry, the rest -1.
		slotTable = new short[][] {
				new short[] { 7, -1, -1, -1, -1, -1, },
				new short[] { 10, -1, -1, -1, -1, -1, } };
		slotCounts = new short[] { 0, 0 };
	}
}
