/*
 * Describes how much text to fetch around a location as a type code from the constants plus word
 * counts before and after. Instances come only from the static factories, since the constructor is
 * private. The counts are set only by the extend variants and stay 0 otherwise.
 */
package bn.ereader.bookAccess;

public class TextRetrievalType {
	public final static int NONE = 0;
	public final static int EXACT = 1;
	public final static int WHOLE_WORD = 2;
	public final static int EXTEND_BY_WORDS = 3;
	public final static int EXTEND_BOOKMARK_BY_WORDS = 4;

	private int type;
	private int numWordsBefore;
	private int numWordsAfter;
	
	private TextRetrievalType(int typeArg) {
		type = typeArg;
	}

	public static TextRetrievalType exact() {
		return new TextRetrievalType(EXACT);
	}
	
	/**
	 * Uses a fixed window of no words before and fifteen after.
	 */
	public static TextRetrievalType extendBookmarkByWords() {
		TextRetrievalType extendBookmarkByWordsType = new TextRetrievalType(EXTEND_BOOKMARK_BY_WORDS);
		extendBookmarkByWordsType.numWordsBefore = 0;
		extendBookmarkByWordsType.numWordsAfter = 15;
		return extendBookmarkByWordsType;
	}
	
	/**
	 * Uses one count for both sides, so 5 yields 5 words before and 5 after.
	 */
	public static TextRetrievalType extendByWords(int numWordsBeforeAndAfter) {
		TextRetrievalType extendByWordsType = new TextRetrievalType(EXTEND_BY_WORDS);
		extendByWordsType.numWordsBefore = numWordsBeforeAndAfter;
		extendByWordsType.numWordsAfter = numWordsBeforeAndAfter;
		return extendByWordsType;
	}
	
	public static TextRetrievalType extendByWords(int numWordsBefore, int numWordsAfter) {
		TextRetrievalType extendByWordsType = new TextRetrievalType(EXTEND_BY_WORDS);
		extendByWordsType.numWordsBefore = numWordsBefore;
		extendByWordsType.numWordsAfter = numWordsAfter;
		return extendByWordsType;
	}
	
	public static TextRetrievalType none() {
		return new TextRetrievalType(NONE);
	}

	public static TextRetrievalType wholeWord() {
		return new TextRetrievalType(WHOLE_WORD);
	}
	
	public int getNumWordsAfter() {
		return numWordsAfter;
	}
	
	public int getNumWordsBefore() {
		return numWordsBefore;
	}

	public int getType() {
		return type;
	}
}
