package quavedor.printer.happyslot.data;

/**
 * One wheel symbol: its level (1..10), its built-in drawable, the image chosen for it (null for
 * the built-in one) and the printer's probability settings for it.
 */
public class LotteryInfo {
    private int level;
    private int drawableId;
    private String imagePath;
    private boolean byProbability;
    private int probability;

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public int getDrawableId() {
        return drawableId;
    }

    public void setDrawableId(int drawableId) {
        this.drawableId = drawableId;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public void setByProbability(boolean byProbability) {
        this.byProbability = byProbability;
    }

    public void setProbability(int probability) {
        this.probability = probability;
    }
}
