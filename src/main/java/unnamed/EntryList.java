/*
 * Ordered list of id, name and value triples, appended with addEntry and read back by position.
 * Duplicate ids are kept as separate entries.
 */
package unnamed;

import java.util.ArrayList;

/**
 * Для хранения числовых пар и строк
 *
 *
 */
public final class EntryList {

	private ArrayList<Entry> entries = new ArrayList<Entry>();

	/**
	 * Positions follow insertion order, and an out-of-range position throws
	 * IndexOutOfBoundsException.
	 */
	public int getId(int position) {
		return entries.get(position).getId();
	}

	public int getValue(int position) {
		return entries.get(position).getValue();
	}

	public void addEntry(int id, String name, int value) {
		entries.add(new Entry(id, name, value));
	}

	public String[] getNames() {

		// Builds a new array on each call, in insertion order.
		String[] fetch = new String[entries.size()];

		for (int i = 0; i < entries.size(); i++)
			fetch[i] = entries.get(i).getName();

		return fetch;
	}

	public int size() {
		return entries.size();
	}

	class Entry {
		private String name;
		private int id;
		private int value;

		Entry(int id, String name, int value) {
			this.id = id;
			this.name = name;
			this.value = value;
		}

		public String getName() {
			return name;
		}

		public int getId() {
			return id;
		}

		int getValue() {
			return value;
		}
	}

}
