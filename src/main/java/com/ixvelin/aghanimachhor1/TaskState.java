package com.ixvelin.aghanimachhor1;

/**
 * The progress of one {@link PlaylistFile} or {@link PlaylistExpander} task: PENDING, then
 * RUNNING, then FINISHED or FAILED, or CANCELLED at any time.
 */
enum TaskState {
    PENDING,
    RUNNING,
    FINISHED,
    FAILED,
    CANCELLED
}
