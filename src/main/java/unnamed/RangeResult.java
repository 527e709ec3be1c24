/*
 * Parses a hex string into bytes for a bank range. byteCount is the length halved, so an odd
 * string leaves one digit unread.
 */
package unnamed;

public class RangeResult {

	private boolean empty;
	private int end;
	private int bankIndex;
	private int start;
	private int byteCount;

	private byte[] data;

	public RangeResult(int start, int end, String string, int bankIndex) {
		this.start = start;
		this.end = end;
		this.bankIndex = bankIndex;
		this.byteCount = string.length() / 2;

		// With start and end both -1, digit pairs are read left to right, so "1234" gives {0x12,
		// 0x34} and a trailing odd digit is ignored.
		if (end == -1 && start == -1) {

			data = new byte[byteCount];

			for (int i = 0; i < byteCount; i++)
				data[i] = (byte) (Integer.valueOf(string.substring(i * 2, i * 2 + 2), 16) & 0xFF);

			return;
		}

		// In the ranged case an empty string only marks the result empty and leaves data null.
		if (string.isEmpty()) {
			empty = true;
			return;
		} else
			empty = false;

		data = new byte[byteCount];

		for (int i = 0; i < byteCount; i++) {

			// Pairs are taken from the right end, so "1234" gives {0x34, 0x12} and a leading odd
			// digit is ignored.
			int digitEnd = string.length() - i * 2;

			data[i] = (byte) (Integer.valueOf(string.substring(digitEnd - 2, digitEnd), 16) & 0xFF);
		}
	}

	@Override
	public String toString() {
		return "";
	}

	public boolean isEmpty() {
		return empty;
	}

	public int getBankIndex() {
		return bankIndex;
	}

	public byte[] getData() {
		return data;
	}

	public int getStart() {
		return start;
	}

	public int getEnd() {
		return end;
	}
}
