/*
 * Room access to the single sequence_state row with id 1, which holds the local next sequence
 * number and the last acked remote sequence.
 */
package cn.fendatec.app.persistence

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

@Dao
interface SequenceStateDao {
    /**
     * REPLACE lets upsertState either create the row or overwrite an existing one.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertState(state: SequenceStateEntity)

    @Update
    suspend fun updateState(state: SequenceStateEntity)

    @Query("SELECT * FROM sequence_state WHERE id = 1")
    suspend fun getState(): SequenceStateEntity?

    @Query("UPDATE sequence_state SET next_sequence_number = :nextSeq WHERE id = 1")
    suspend fun updateNextSequenceNumber(nextSeq: Long)
}
