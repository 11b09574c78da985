/*
 * Five tab constants; each constant's ordinal follows declaration order.
 */
package com.ixvotec.autocontact

enum class BottomTab{ Phones, Email, Templates, Settings, Contact }
