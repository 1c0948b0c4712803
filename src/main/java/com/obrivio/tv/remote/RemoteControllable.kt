/*
 * Target for remote commands; returning true means the command was consumed.
 */
package com.obrivio.tv.remote

interface RemoteControllable {
    fun onRemoteCommand(cmd: RemoteCommand): Boolean
}
