package app.provider;

/**
 * getCount is an int and getTimestamp a long.
 */
public interface LookupEntry
{
	long getTimestamp();
	String getWord();
	int getPartOfSpeech();
	String getDefinition();
	String getLanguage();
	String getSource();
	String getPronunciation();
	String getTitle();
	int getCount();

	/** The page the word was looked up on, which the history keeps in the part-of-speech field. */
	default int getPageNumber() {
		return getPartOfSpeech();
	}
}
