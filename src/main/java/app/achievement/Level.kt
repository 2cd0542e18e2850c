package app.achievement

/**
 * Levels to be reached by the user
 */
enum class Level(val limit: Int) {
    /**
     * Each level is queued once, when OVERALL progress exactly equals its limit.
     */
    ROOKIE(0),
    BABY(1),
    GROWN_UP(50),
    WARRIOR(150),
    KNIGHT(300),
    ROYALTY(600)
}
