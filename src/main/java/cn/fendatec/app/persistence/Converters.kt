/*
 * Maps UUIDs and delivery statuses to strings for Room and back, passing null through unchanged.
 */
package cn.fendatec.app.persistence

import androidx.room.TypeConverter
import java.util.UUID

/**
 * Room 类型转换器。
 */
class Converters {
    @TypeConverter
    fun fromUUID(uuid: UUID?): String? = uuid?.toString()

    @TypeConverter
    fun toUUID(uuidString: String?): UUID? = uuidString?.let { UUID.fromString(it) }

    @TypeConverter
    fun fromDeliveryStatus(status: DeliveryStatus?): String? = status?.name

    /**
     * valueOf throws IllegalArgumentException for any stored string that matches no constant name
     * exactly.
     */
    @TypeConverter
    fun toDeliveryStatus(statusString: String?): DeliveryStatus? =
        statusString?.let { DeliveryStatus.valueOf(it) }
}
