/*
 * Holds one achievement's type, display name, description and two image resource ids. It also
 * defines the achievement types with their numeric limits, plus a lookup of string codes for some
 * of those types.
 */
package app.achievement

data class Achievement(
    val type: AchievementType,
    val name: String,
    val description: String,
    val imageResId: Int,
    val disableImageResId: Int
) {
    /**
     * Each type carries a limit, which the unlocked screen passes to the progress binding as the
     * target; OVERALL uses Int.MAX_VALUE.
     */
    enum class AchievementType(val limit: Int) {
        OVERALL(Int.MAX_VALUE),
        EARLY_BIRD(20), BEST_EMPLOYEE(20), GOURMET(20),
        SOCIAL(20), VAMPIRE(20), ZOMBIE(20), COWBOY(5),
        PIRATE(10), FLASH(20), NINJA(30), BOSS(50), SUPERHERO(70),
        POPULAR(10), SUPERSTAR(20), LOVER(50), KING(100), LEGEND(200), ALIEN(400),
        BRONZE_MEDAL(7), SILVER_MEDAL(14), GOLDEN_MEDAL(30),
        BRONZE_TROPHY(60), SILVER_TROPHY(90), GOLDEN_TROPHY(180),
        FIRST_FRIEND(1), FRIENDSHIP(5), MY_GANG(10)
    }

    companion object {
        /**
         * Only ten types have an entry here, so looking up any other type, such as COWBOY, returns
         * null.
         */
        val codesByType = mapOf(
            AchievementType.OVERALL to "YOUR_OVERALL_ACHIEVEMENT_ID",
            AchievementType.POPULAR to "YOUR_POPULAR_ACHIEVEMENT_ID",
            AchievementType.BRONZE_MEDAL to "YOUR_BRONZE_MEDAL_ACHIEVEMENT_ID",
            AchievementType.FIRST_FRIEND to "YOUR_FIRST_FRIEND_ACHIEVEMENT_ID",
            AchievementType.EARLY_BIRD to "YOUR_EARLY_BIRD_ACHIEVEMENT_ID",
            AchievementType.BEST_EMPLOYEE to "YOUR_BEST_EMPLOYEE_ACHIEVEMENT_ID",
            AchievementType.GOURMET to "YOUR_GOURMET_ACHIEVEMENT_ID",
            AchievementType.SOCIAL to "YOUR_SOCIAL_ACHIEVEMENT_ID",
            AchievementType.VAMPIRE to "YOUR_VAMPIRE_ACHIEVEMENT_ID",
            AchievementType.ZOMBIE to "YOUR_ZOMBIE_ACHIEVEMENT_ID"
        )
    }
}
