/*
 * Suspends until the connect job finishes, rethrowing its exception if it failed.
 */
package cn.fendatec.app.transport.connection

import kotlinx.coroutines.Deferred

/**
 * 挂起等待连接任务完成。
 */
internal suspend fun awaitConnectJob(connectJob: Deferred<Unit>) {
    connectJob.await()
}
