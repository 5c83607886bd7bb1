package app.style;

public class TextStyle {
    public int langId = -1;
    public boolean wordSoundEnabled = false;
    public boolean exampleSoundEnabled = false;
    public int catalogOrder = 0;
    public String catalogPath = "";
    public int catalogVolume = 100;
    public int libOrder = 0;
    public String libPath = "";
    /**
     * Alignment is held as a string, defaulting to "0", rather than as an int.
     */
    public String cacheFolder = "0";
    public int libVolume = 100;
    public int ttsOrder = 0;
    public String ttsLocale = "";
    public int ttsLocaleIndex = 0;
    public int ttsPitch = 100;
    public int ttsSpeed = 100;
}
