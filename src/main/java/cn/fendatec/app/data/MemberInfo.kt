/*
 * Member entry keyed by endpoint id; join time defaults to the creation instant.
 */
package cn.fendatec.app.data

data class MemberInfo(
    val endpointId: String,
    val displayName: String,
    val joinedAtMillis: Long = System.currentTimeMillis()
)
