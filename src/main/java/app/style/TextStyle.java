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
     * Cache folder name: the language's default sound value, "0" when it has none.
     */
    public String cacheFolder = "0";
    public int libVolume = 100;
    public int ttsOrder = 0;
    public String ttsLocale = "";
    public int ttsLocaleIndex = 0;
    public int ttsPitch = 100;
    public int ttsSpeed = 100;
}
