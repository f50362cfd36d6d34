/**
 * The battle's boxes: the results panel, whose rows appear one by one, and the box behind the
 * music question.
 */
final class MenuRenderer {
    /** Paints of the results since reset; a row appears every 5. */
    private static int reveal;

    public static void reset() {
        reveal = 0;
    }

    /** The four result rows with their points, then the total. */
    public static void drawResult(Canvas canvas) {
        if (reveal < 25) {
            ++reveal;
        }
        canvas.setColor(0);
        canvas.fillRect(20, 60, 200, 210);
        canvas.setColor(16777215);
        canvas.drawRect(20, 60, 199, 209);
        canvas.setFont(0);
        for (int i = 0; i < 5 && i < reveal / 5; i++) {
            String label = i < 4 ? BattleScene.resultLabels[i] : "\u603b\u5206";
            int value = i < 4 ? BattleScene.scoreParts[i] : GameUtil.stageScores[4];
            canvas.drawString(label, 36, 76 + i * 38, 20);
            canvas.drawString(String.valueOf(value), 204, 76 + i * 38, 24);
        }
    }

    public static void drawDialog(Canvas canvas) {
        canvas.setColor(0);
        canvas.fillRect(16, 96, 208, 136);
        canvas.setColor(16777215);
        canvas.drawRect(16, 96, 207, 135);
    }
}
