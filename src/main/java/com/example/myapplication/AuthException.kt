/*
 * Plain Exception subclass with only a message, letting callers catch it by type.
 */
package com.example.myapplication

class AuthException(message: String) : Exception(message)
