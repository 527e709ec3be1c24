package unnamed;

import java.util.Arrays;

/**
 * Поиск байтового паттерна в буферах памяти со сдвигом по
 * таблице пропусков. Хранит позицию последнего совпадения.
 */
public final class PatternSearch {
	// единственный экземпляр
	private static PatternSearch instance = null;
	// паттерн для поиска
	private byte[] pattern = null;
	// таблица сдвигов
	private int[] skipTable = new int[0x100];
	// позиция последнего найденного
	private int lastMatch = -1;
	// флаг готовности поиска
	private boolean ready = false;
	
	private PatternSearch() {
		for (int i = 0; i < 0x100; i++)
			skipTable[i] = 0;
	}
	
	/**
	 * @return {@link PatternSearch} единственный экземпляр поиска
	 */
	public static PatternSearch getInstance() {
		if (instance == null)
			instance = new PatternSearch();
		return instance;
	}
	
	/**
	 * @param ready готовность поиска
	 */
	public void setReady(boolean ready) {
		this.ready = ready;
	}
	
	/**
	 * Установка паттерна и построение таблицы сдвигов.
	 * @param newPattern искомая последовательность байтов (null игнорируется)
	 */
	public void setPattern(byte[] newPattern) {
		// A null argument leaves the previous pattern, shift table and ready flag unchanged.
		if (newPattern == null)
			return;
		pattern = newPattern;
		int m = pattern.length;
		// A byte absent from the pattern skips m+1, and a present byte skips m-i for its last
		// position i. For {0xAA, 0xBB, 0xAA}, 0xAA gives 1, 0xBB gives 2 and any other byte gives
		// 4.
		for (int i = 0; i < 0x100; i++)
			skipTable[i] = m + 1;
		for (int i = 0; i < m; i++)
			skipTable[0xFF & pattern[i]] = m - i;
		ready = true;
	}
	
	
	/**
	 * Поиск первого вхождения паттерна в буфере банка
	 * 
	 * @param bank индекс банка
	 * @param offset смещение старта поиска
	 * @return позиция в массиве или <b>-1</b> если не найдено
	 */
	public int indexOf(int bank, int offset) {
		// Without a pattern the search returns -1 and clears lastMatch.
		if (pattern != null) {
			// The whole backing array up to the buffer's capacity is searched.
			final int n = ImageBuffers.buffers[bank].capacity();
			int i = offset;

			final int m = pattern.length;
			if (m == 1) {
				// поиск единственного байта
				while (i < n) {
					if (ImageBuffers.buffers[bank].array()[i] == pattern[0]) {
						lastMatch = i;
						return i;
					}
					i++;
				}
			} else {
				int next;
			    while (i <= n - m) {
			    	byte[] data = ImageBuffers.buffers[bank].array();
			    	next = i + m;
			    	if (Arrays.equals(Arrays.copyOfRange(data, i, next), pattern)) {
			    		lastMatch = i;
			    		return i;
			    	}
			    	// The shift reads the byte right after the window, so a window ending at the
			    	// buffer end stops the search.
			    	if (next >= n)
			    		break;
			    	// сдвиг по байту, следующему за окном сравнения
			    	i += skipTable[ImageBuffers.buffers[bank].array()[next] & 0xFF];
				}// while
			} // else
		}
		// Every miss resets lastMatch to -1.
		lastMatch = -1;
		return -1;
	}
	
	/**
	 * @return текущий паттерн поиска
	 */
	public byte[] getPattern()
		throws NoPatternException {
		if (pattern == null)
			throw new NoPatternException();
		
		return pattern;
	}
	
	/**
	 * @return позиция последнего совпадения
	 */
	public int getLastMatch() {
		return this.lastMatch;
	}
	
	/**
	 * Установка позиции последнего совпадения.
	 * 
	 * @param loc новая позиция
	 */
	public void setLastMatch(int loc) {
		this.lastMatch = loc;
	}

	/**
	 * @return готовность поиска
	 */
	public boolean isReady() {
		return ready;
	}

	/**
	 * This is an inner class, so it can only be created through a PatternSearch instance.
	 */
	public class NoPatternException extends Exception {
		NoPatternException() {
			super(ExceptionFormatter.INSTANCE.formatCode(9024));
		}
	}
}
