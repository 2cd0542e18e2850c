/*
 * Holds an intruder event's time and coordinates; toString prints shortened field names.
 */
package app.intruder

data class IntruderRecord(val time: Long, val latitude: Double, val longitude: Double) {

    override fun toString(): String {
        return "IntruderRecord(time=$time, lat=$latitude, lng=$longitude)"
    }
}
