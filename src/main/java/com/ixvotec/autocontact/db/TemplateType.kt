/*
 * Message kinds a template targets, which DAO queries filter and pin by.
 */
package com.ixvotec.autocontact.db

enum class TemplateType { SMS, EMAIL }
