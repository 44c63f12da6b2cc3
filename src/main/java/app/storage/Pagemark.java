/*
 * Lists the page marks, each pairing a title string with an icon, and maps integers back to marks
 * by position.
 */
package app.storage;

import uk.nimbl.educatorsolutions.R;

public enum Pagemark {
    KNOW(R.string.pagemark_iknowthis, R.drawable.maticon_wb_incandescent_black_24dp),
    NEEDSWORK(R.string.pagemark_needswork, R.drawable.maticon_replay_black_24dp),
    IMPORTANT(R.string.pagemark_important, R.drawable.maticon_star_black_24dp),
    IGNORE(R.string.pagemark_ignore, R.drawable.maticon_close_black_24dp),
    TEST(R.string.pagemark_test, R.drawable.maticon_done_all_black_24dp),
    ASKHELP(R.string.pagemark_askforhelp, R.drawable.maticon_question_answer_black_24dp);

    public int titleRes;
    public int iconRes;

    Pagemark(int titleRes, int iconRes) {
        this.titleRes = titleRes;
        this.iconRes = iconRes;
    }

    /**
     * Indexes by declaration order, so 2 gives IMPORTANT while -1 or 6 give null. Reordering or
     * inserting constants changes what existing numbers map to.
     */
    public static Pagemark fromOrdinal(int pagemarkFlag) {
        Pagemark[] values = values();
        if (pagemarkFlag < 0 || pagemarkFlag >= values.length) {
            return null;
        }
        return values[pagemarkFlag];
    }

    public int getIconRes() {
        return iconRes;
    }
}
