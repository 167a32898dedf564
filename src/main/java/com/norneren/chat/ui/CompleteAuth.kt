/*
 * Finishes registration by passing the entered mobile, name, MPIN and OTP to registerUser on the
 * IO dispatcher and then clearing the loading flag. It then either builds a User and hands it with
 * the token to onSuccess, or writes an error message.
 */
package com.norneren.chat.ui

import androidx.compose.runtime.MutableState
import com.norneren.chat.data.User
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun completeAuth(
    onSuccess: (User, String) -> Unit,
    mobile: MutableState<String>,
    name: MutableState<String>,
    mpin: MutableState<String>,
    otp: MutableState<String>,
    loading: MutableState<Boolean>,
    error: MutableState<String>
) {
    val response = withContext(Dispatchers.IO) {
        registerUser(mobile, name, mpin, otp)
    }
    setLoading(loading, false)

    val successToken = response?.token
    // Success needs all three: a true success flag, a non-blank token and a userId. A null
    // response goes to the error branch.
    if (response?.success == true && !successToken.isNullOrBlank() && response.userId != null) {
        // Server values win, and the typed mobile and trimmed name fill in where they are null.
        // The username serves as fullName too.
        val user = User(
            id = response.userId.toString(),
            publicId = response.mobileNumber ?: readMobile(mobile),
            username = response.username ?: readName(name).trim(),
            fullName = response.username ?: readName(name).trim(),
        )
        onSuccess(user, successToken)
    } else {
        setError(error, response?.message ?: "Registration failed. Check OTP.")
    }
}
