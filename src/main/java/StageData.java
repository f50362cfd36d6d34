/**
 * The battle's resources: paths by id, and per difficulty row the ids loadNext loads in order.
 * Ids: 0..8 note tracks (3 per row), 9/11 scenery, 12 hud, 13 notes, 14..16 note images,
 * 17 score digits, 18 keys, 19 gauge, 20/24 background, 21 ground, 22 sky, 25/27 music,
 * 28 gauge image, 32 title, 33 subtitle, 34 panels, 35 pointer. Ids no load reads are null.
 */
final class StageData {
    public static final String[] paths = {
        "/100kill/note/0.txt", "/100kill/note/1.txt", "/100kill/note/2.txt", null, null, null,
        "/100kill/note/6.txt", "/100kill/note/7.txt", "/100kill/note/8.txt",
        "/100kill/ani/9.ani", null, "/100kill/ani/11.ani", "/100kill/ani/12.ani", "/100kill/ani/13.ani",
        "/100kill/ui/note0.png", "/100kill/ui/note1.png", "/100kill/ui/note2.png",
        "/100kill/ani/17.ani", "/100kill/ani/18.ani", "/100kill/ani/19.ani",
        "/100kill/bg/bg0.png", "/100kill/bg/ground.png", "/100kill/bg/sky.png", null, "/100kill/bg/bg2.png",
        "/100kill/sound/b0.mid", null, "/100kill/sound/b2.mid", "/100kill/ui/gauge.png", null, null, null,
        "/100kill/ui/title.png", "/100kill/ui/sub.png", "/100kill/ani/34.ani", "/100kill/ani/35.ani"};
    /** Row 0 is difficulty 0 (with the intro's pointer), row 2 difficulty 1; row 1 is unused. */
    public static final int[][] loadOrder = {
        {0, 1, 2, 9, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 32, 33, 34, 35},
        {},
        {6, 7, 8, 11, 12, 13, 14, 15, 16, 17, 18, 19, 24, 32, 33, 34}};
}
