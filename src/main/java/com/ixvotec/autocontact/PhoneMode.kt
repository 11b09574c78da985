/*
 * Two-valued choice between Sms and Dial, ordinals following declaration order.
 */
package com.ixvotec.autocontact

enum class PhoneMode { Sms, Dial }
