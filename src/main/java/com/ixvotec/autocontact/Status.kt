/*
 * Three states; QueueItem starts at PENDING unless given another status.
 */
package com.ixvotec.autocontact

enum class Status{ PENDING, DONE, FAILED }
