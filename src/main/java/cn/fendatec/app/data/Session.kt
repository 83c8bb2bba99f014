/*
 * Booked session; date, time and status are free text, not typed values.
 */
package cn.fendatec.app.data

data class Session(
    val id: String,
    val professorName: String,
    val subject: String,
    val date: String,
    val time: String,
    val status: String // e.g. "Confirmed", "Pending"
)
