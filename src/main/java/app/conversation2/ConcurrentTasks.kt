/*
 * Runs a group of child tasks side by side and reports one combined outcome to its own listener.
 * onAttached enters each child in the shared taskResults map as CREATED and replaces its listener
 * with a ConcurrentTaskListener, so every child reports back here; children must be attached
 * before execute. execute starts children that are new or have failed, and the listeners record
 * SUCCESS or FAILURE under the owner's lock. Success is forwarded only once every child has
 * succeeded, while failures are filtered by shouldPropagateFailure.
 */
package app.conversation2

import app.conversation.MessageListener
import errors.auth.AuthError
import errors.auth.ErrorKind
import logging.Logger
import messaging.ConnectionError
import messaging.ConnectionEvent
import messaging.RequestState

class ConcurrentTasks: BaseTask() {
    override fun getTaskName() = "ConcurrentTasks"

    override fun onAttached(task: BaseTask) {
        task.listener = createListener(task)
        taskResults[task] = RequestState.CREATED
    }

    private fun createListener(task: BaseTask): TaskListener {
        return ConcurrentTaskListener(task, this)
    }

    override fun execute() {
        MessageListener.onTasksStarted()
        for((task, taskState) in taskResults) {
            // This locks the same object the child listeners lock. A child that reports
            // synchronously from its execute re-enters the monitor on the same thread instead of
            // blocking.
            synchronized(this) {
                // Only CREATED or FAILURE children run, so calling execute again retries failed
                // children and leaves started or finished ones alone.
                if (taskState == RequestState.CREATED || taskState == RequestState.FAILURE) {
                    task.brandId = brandId
                    Logger.debug(TAG,"Executing task: ${task.taskName} with state: $taskState")
                    taskResults[task] = RequestState.STARTED
                    task.execute()
                }
            }
        }
    }

    internal class ConcurrentTaskListener(private val task: BaseTask, private var owner: ConcurrentTasks) : TaskListener {
        override fun onSuccess() {
            synchronized(owner) {
                Logger.debug(TAG,"Finished executing task: ${task.taskName}")
                taskResults[task] = RequestState.SUCCESS
                //If all tasks have succeeded -> success
                if (allTasksSucceeded()) {
                    MessageListener.onAllTasksFinished()
                    owner.listener?.onSuccess()
                }
            }
        }

        override fun onFailureDetails(
            connectionEvent: ConnectionEvent,
            connectionError: ConnectionError,
            errorKind: ErrorKind?,
            error: Exception
        ) {
            synchronized(owner) {
                Logger.warn(TAG,"Failed to execute task: ${task.taskName}")
                // This is checked before the child is marked FAILURE. If no child has failed yet,
                // the failure is forwarded; later failures are dropped unless they are one of the
                // listed auth or certificate kinds.
                if (shouldPropagateFailure(connectionError, errorKind)) {
                    owner.listener?.onFailureDetails(
                        connectionEvent,
                        connectionError,
                        errorKind,
                        error
                    )
                }
                taskResults[task] =  RequestState.FAILURE
            }
        }

        override fun onError(connectionEvent: ConnectionEvent, connectionError: ConnectionError, error: Exception) {
            synchronized(owner) {
                Logger.warn(TAG,"Failed to execute task: ${task.taskName}")
                if (shouldPropagateFailure(connectionError)) {
                    owner.listener?.onError(connectionEvent, connectionError, error)
                }
                taskResults[task] =  RequestState.FAILURE
            }
        }

        override fun onFinished(success: Boolean) {
            owner.listener?.onFinished(success)
        }

        private fun shouldPropagateFailure(connectionError: ConnectionError, errorKind: ErrorKind? = null): Boolean {
            val authError = arrayOf(
                AuthError.USER_EXPIRED,
                AuthError.TOKEN_EXPIRED,
                AuthError.INVALID_CERTIFICATE
            )

            val certificateError = arrayOf(
                ConnectionError.INVALID_CERTIFICATE,
                ConnectionError.INVALID_SDK_VERSION
            )

            // onError passes no errorKind, so there only the connection error and the current
            // failure states decide.
            return authError.contains(errorKind) || certificateError.contains(connectionError) || taskResults.values.all { it != RequestState.FAILURE }
        }

        private fun allTasksSucceeded(): Boolean {
            for (value in taskResults.values) {
                if (value != RequestState.SUCCESS) {
                    return false
                }
            }
            return true
        }
    }

    companion object {
        private const val TAG = "ConcurrentTasks"
    }
}
