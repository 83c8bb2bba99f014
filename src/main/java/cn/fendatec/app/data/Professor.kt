/*
 * Professor record; schoolName links to a School by name, not id.
 */
package cn.fendatec.app.data

data class Professor(
    val id: String,
    val name: String,
    val department: String,
    val schoolName: String,
    val rating: Double,
    val imageUrl: String,
    val bio: String
)
