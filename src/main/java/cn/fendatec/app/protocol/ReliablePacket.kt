/*
 * Defines one packet of a reliable transport: its type, flag bits, sequence and ack numbers,
 * message UUID, timestamp, TTL and payload. Factory methods build DATA, ACK, ACK_BATCH, SYN, PING
 * and PONG packets, each stamped with the current time and a TTL of 64. toBytes and fromStream
 * mirror each other. toBytes writes a 54-byte big-endian header followed by the payload, and
 * fromStream reads the fields back in the same order. fromStream checks the magic, version, type
 * code and payload length before it allocates the payload. Equality, hashing and toString all use
 * the payload's contents.
 */
package cn.fendatec.app.protocol

import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.util.UUID

/**
 * 可靠传输层协议数据包。
 *
 * 帧格式：
 * MAGIC(3) + VERSION(1) + TYPE(1) + FLAGS(1) + SEQ(8) + MSG_UUID(16) +
 * TIMESTAMP(8) + TTL(4) + ACK_SEQ(8) + PAYLOAD_LEN(4) + PAYLOAD = 54字节头部
 */
data class ReliablePacket(
    val type: PacketType,
    val flags: Byte,
    val sequenceNumber: Long,
    val messageId: UUID,
    val timestamp: Long,
    val ttl: Int,
    val ackSequenceNumber: Long,
    val payload: ByteArray = ByteArray(0)
) {
    /**
     * Each flag is one bit of flags, so they combine freely; for example, flags 0x09 sets both
     * requiresAck and hasPiggybackAck and leaves isRetransmit false.
     */
    val requiresAck: Boolean get() = (flags.toInt() and FLAG_ACK_REQUIRED) != 0
    val isRetransmit: Boolean get() = (flags.toInt() and FLAG_RETRANSMIT) != 0
    val hasPiggybackAck: Boolean get() = (flags.toInt() and FLAG_PIGGYBACK_ACK) != 0

    /**
     * Overridden because the generated data-class equals would compare the payload arrays by
     * reference; here two packets with equal bytes in separate arrays are equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ReliablePacket) return false
        return type == other.type &&
            flags == other.flags &&
            sequenceNumber == other.sequenceNumber &&
            messageId == other.messageId &&
            timestamp == other.timestamp &&
            ttl == other.ttl &&
            ackSequenceNumber == other.ackSequenceNumber &&
            payload.contentEquals(other.payload)
    }

    /**
     * Mixes the same fields that equals compares and hashes the payload by content, so packets
     * that are equal always get the same hash.
     */
    override fun hashCode(): Int {
        var result = type.hashCode()
        result = 31 * result + flags
        result = 31 * result + sequenceNumber.hashCode()
        result = 31 * result + messageId.hashCode()
        result = 31 * result + timestamp.hashCode()
        result = 31 * result + ttl
        result = 31 * result + ackSequenceNumber.hashCode()
        result = 31 * result + payload.contentHashCode()
        return result
    }

    /**
     * The code is the single byte written in the TYPE slot of the header; fromStream maps it back
     * to an entry.
     */
    enum class PacketType(val code: Byte) {
        PING(0x01),
        PONG(0x02),
        DATA(0x10),
        ACK(0x20),
        NACK(0x21),
        ACK_BATCH(0x22),
        SYN(0x30),
        SYN_ACK(0x31),
        FIN(0x40),
        FIN_ACK(0x41),
        RST(0x42);

        companion object {
            /**
             * A byte that matches no entry throws IOException, which stops fromStream before it
             * reads the rest of the header.
             */
            fun fromCode(code: Byte): PacketType =
                entries.find { it.code == code }
                    ?: throw IOException("Unknown packet type: 0x${code.toString(16)}")
        }
    }

    companion object {
        /**
         * 3 magic + 1 version + 1 type + 1 flags + 8 seq + 16 UUID + 8 timestamp + 4 TTL + 8 ack
         * seq + 4 length = 54.
         */
        const val HEADER_SIZE = 54
        /**
         * fromStream accepts up to exactly 1048576 bytes; a declared length of 1048577 is rejected
         * before any buffer is allocated.
         */
        const val MAX_PAYLOAD_SIZE = 1024 * 1024  // 1 MB
        
        private const val FLAG_ACK_REQUIRED = 0x01
        private const val FLAG_RETRANSMIT = 0x02
        private const val FLAG_PIGGYBACK_ACK = 0x08
        private const val VERSION: Byte = 0x01
        private val MAGIC = byteArrayOf(0x45, 0x4D, 0x43) // "EMC"

        /** 构建一个 DATA 包 */
        fun data(
            sequenceNumber: Long,
            messageId: UUID,
            payload: ByteArray,
            requiresAck: Boolean = true,
            piggybackAck: Long? = null
        ): ReliablePacket {
            // The piggyback flag is what tells a real acknowledgement of sequence 0 apart from no
            // acknowledgement, because a null piggybackAck also stores 0 in ackSequenceNumber.
            var flags = 0
            if (requiresAck) flags = flags or FLAG_ACK_REQUIRED
            if (piggybackAck != null) flags = flags or FLAG_PIGGYBACK_ACK
            return ReliablePacket(
                type = PacketType.DATA,
                flags = flags.toByte(),
                sequenceNumber = sequenceNumber,
                messageId = messageId,
                timestamp = System.currentTimeMillis(),
                ttl = 64,
                ackSequenceNumber = piggybackAck ?: 0L,
                payload = payload
            )
        }

        /** 构建一个 ACK 包 */
        fun ack(sequenceNumber: Long, ackSequenceNumber: Long): ReliablePacket {
            // Every ACK gets a fresh random messageId; the acknowledged number travels only in
            // ackSequenceNumber.
            return ReliablePacket(
                type = PacketType.ACK,
                flags = 0,
                sequenceNumber = sequenceNumber,
                messageId = UUID.randomUUID(),
                timestamp = System.currentTimeMillis(),
                ttl = 64,
                ackSequenceNumber = ackSequenceNumber,
                payload = ByteArray(0)
            )
        }

        /** 构建一个 ACK_BATCH 包 */
        fun batchAck(sequenceNumber: Long, ackRangePayload: ByteArray): ReliablePacket {
            // The range encoding is carried entirely in the payload, which this class passes
            // through without parsing; ackSequenceNumber stays 0.
            return ReliablePacket(
                type = PacketType.ACK_BATCH,
                flags = 0,
                sequenceNumber = sequenceNumber,
                messageId = UUID.randomUUID(),
                timestamp = System.currentTimeMillis(),
                ttl = 64,
                ackSequenceNumber = 0,
                payload = ackRangePayload
            )
        }

        /** 构建一个 SYN 包 */
        fun syn(sequenceNumber: Long): ReliablePacket {
            return ReliablePacket(
                type = PacketType.SYN,
                flags = FLAG_ACK_REQUIRED.toByte(),
                sequenceNumber = sequenceNumber,
                messageId = UUID.randomUUID(),
                timestamp = System.currentTimeMillis(),
                ttl = 64,
                ackSequenceNumber = 0,
                payload = ByteArray(0)
            )
        }

        /** 构建一个 PING 包 */
        fun ping(sequenceNumber: Long): ReliablePacket {
            return ReliablePacket(
                type = PacketType.PING,
                flags = 0,
                sequenceNumber = sequenceNumber,
                messageId = UUID.randomUUID(),
                timestamp = System.currentTimeMillis(),
                ttl = 64,
                ackSequenceNumber = 0,
                payload = ByteArray(0)
            )
        }

        /** 构建一个 PONG 包 */
        fun pong(sequenceNumber: Long, pingSequenceNumber: Long): ReliablePacket {
            // The PING's sequence number is echoed in ackSequenceNumber so the reply can be
            // matched to the ping it answers.
            return ReliablePacket(
                type = PacketType.PONG,
                flags = 0,
                sequenceNumber = sequenceNumber,
                messageId = UUID.randomUUID(),
                timestamp = System.currentTimeMillis(),
                ttl = 64,
                ackSequenceNumber = pingSequenceNumber,
                payload = ByteArray(0)
            )
        }

        /** 序列化包为字节数组 */
        fun toBytes(packet: ReliablePacket): ByteArray {
            // Sizing the buffer to header plus payload means the stream never has to grow it for a
            // well-formed packet.
            val capacity = HEADER_SIZE + packet.payload.size
            val baos = ByteArrayOutputStream(capacity)
            val dos = DataOutputStream(baos)
            
            dos.write(MAGIC)
            dos.writeByte(VERSION.toInt())
            dos.writeByte(packet.type.code.toInt())
            dos.writeByte(packet.flags.toInt())
            // DataOutputStream writes multi-byte values big-endian, and fromStream's
            // DataInputStream reads them the same way.
            dos.writeLong(packet.sequenceNumber)
            // The UUID goes out as its high 64 bits and then its low 64 bits; fromStream rebuilds
            // it in that order.
            dos.writeLong(packet.messageId.mostSignificantBits)
            dos.writeLong(packet.messageId.leastSignificantBits)
            dos.writeLong(packet.timestamp)
            dos.writeInt(packet.ttl)
            dos.writeLong(packet.ackSequenceNumber)
            dos.writeInt(packet.payload.size)
            if (packet.payload.isNotEmpty()) {
                dos.write(packet.payload)
            }
            
            return baos.toByteArray()
        }

        /** 从输入流反序列化包 */
        fun fromStream(input: DataInputStream): ReliablePacket {
            // readFully blocks until all requested bytes arrive and throws EOFException if the
            // stream ends first, so a truncated frame never produces a packet.
            val magic = ByteArray(3)
            input.readFully(magic)
            if (!magic.contentEquals(MAGIC)) {
                throw IOException("Invalid magic number")
            }
            
            val version = input.readByte()
            if (version != VERSION) {
                throw IOException("Unsupported protocol version: $version")
            }
            
            // Once an exception is thrown here or later, the bytes already consumed stay consumed,
            // and the stream is left partway through the frame.
            val type = PacketType.fromCode(input.readByte())
            val flags = input.readByte()
            val seq = input.readLong()
            val uuidHigh = input.readLong()
            val uuidLow = input.readLong()
            val timestamp = input.readLong()
            val ttl = input.readInt()
            val ackSeq = input.readLong()
            val payloadLen = input.readInt()
            
            // Checking the length before allocating stops a corrupt or negative length from
            // allocating a huge or invalid array.
            if (payloadLen < 0 || payloadLen > MAX_PAYLOAD_SIZE) {
                throw IOException("Invalid payload length: $payloadLen")
            }
            
            val payload = if (payloadLen > 0) {
                val buf = ByteArray(payloadLen)
                input.readFully(buf)
                buf
            } else {
                ByteArray(0)
            }
            
            return ReliablePacket(
                type, flags, seq, UUID(uuidHigh, uuidLow), timestamp, ttl, ackSeq, payload
            )
        }
    }

    /**
     * Prints the payload bytes by content, where the default would show only the array's identity.
     */
    override fun toString(): String {
        return "ReliablePacket(type=$type, flags=$flags, sequenceNumber=$sequenceNumber, " +
            "messageId=$messageId, timestamp=$timestamp, ttl=$ttl, " +
            "ackSequenceNumber=$ackSequenceNumber, payload=${payload.contentToString()})"
    }
}
