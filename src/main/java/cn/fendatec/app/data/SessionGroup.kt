package cn.fendatec.app.data

import java.util.UUID

/**
 * 会话分组数据类：管理一个P2P传输会话的状态。
 *
 * 房主(host)创建会话，成员(member)加入会话。
 *
 * @property groupId 会话ID (8位随机字符串)
 * @property hostId 房主方的endpointId
 * @property hostName 房主设备名称
 * @property members 成员列表(不含房主)
 * @property createdAt 会话创建时间戳(毫秒)
 * @property sessionName 用户自定义的会话名称(可选)
 */
data class SessionGroup(
    val groupId: String = UUID.randomUUID().toString().take(8),
    val hostId: String,
    val hostName: String,
    val members: List<MemberInfo> = emptyList(),
    val createdAt: Long = System.currentTimeMillis(),
    val sessionName: String? = null
) {
    /** 当前参与者总数(含房主) */
    fun getParticipantCount(): Int = members.size + 1

    /** 分组是否为空(只有房主) */
    fun isEmpty(): Boolean = members.isEmpty()

    /** 判断指定endpointId是否为房主 */
    fun isHost(endpointId: String): Boolean = endpointId == hostId

    /** 判断指定endpointId是否为成员 */
    fun isMember(endpointId: String): Boolean {
        return members.any { it.endpointId == endpointId }
    }

    /** 添加成员后返回新的SessionGroup */
    fun withMember(member: MemberInfo): SessionGroup {
        // There is no duplicate check: adding an endpointId already present stores it twice, and
        // getParticipantCount counts both.
        return copy(members = members + member)
    }

    /** 移除成员后返回新的SessionGroup */
    fun withoutMember(endpointId: String): SessionGroup {
        // Removes every entry with this endpointId, duplicates included; an unknown id returns an
        // equal copy.
        return copy(members = members.filter { it.endpointId != endpointId })
    }
}
