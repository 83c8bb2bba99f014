/*
 * School entry; rating is a Double and category a free-text label.
 */
package cn.fendatec.app.data

data class School(
    val id: String,
    val name: String,
    val location: String,
    val rating: Double,
    val imageUrl: String,
    val category: String
)
