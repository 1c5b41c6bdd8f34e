/*
 * Builds each REST request in one place and runs it on OkHttp's dispatcher. build adds the address
 * and, for signed-in calls, the Authorization header; json or image makes the body. parse turns a
 * 2xx answer into the listener's type with Gson. The token comes from the sign-in answer stored in
 * Realm and is cached by authenticate, which build also calls while nothing is cached. Answers are
 * read and parsed off the main thread, and only the final onResponse or onError is posted to the
 * main looper. The chat service and the tests reuse baseUrl, client and gson.
 */
package com.velbelia.conference.leanin.api

import android.os.Handler
import android.os.Looper
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.OkHttpResponseListener
import com.androidnetworking.interfaces.ParsedRequestListener
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.velbelia.conference.leanin.models.Comment
import com.velbelia.conference.leanin.models.Event
import com.velbelia.conference.leanin.models.Message
import com.velbelia.conference.leanin.models.Post
import com.velbelia.conference.leanin.models.UploadedFile
import com.velbelia.conference.leanin.models.User
import com.velbelia.conference.leanin.models.UserResponse
import com.velbelia.conference.leanin.payloads.CommentRequest
import com.velbelia.conference.leanin.payloads.MessageRequest
import com.velbelia.conference.leanin.payloads.PostRequest
import com.velbelia.conference.leanin.payloads.QrAuthRequest
import com.velbelia.conference.leanin.payloads.QrAuthenticationResponse
import com.velbelia.conference.leanin.payloads.SignUpRequest
import com.velbelia.conference.leanin.payloads.UserRequest
import io.realm.Realm
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import java.io.File
import java.io.IOException
import java.lang.reflect.Type

/**
 * The back end's REST calls. Every listener is called on the main thread; a non-2xx answer or a
 * failed connection or parse reaches onError. All calls but signIn and signUp send the stored token.
 */
object ApiSingleton {
    /**
     * Taken from the api.url system property on first use of the object, else the local default.
     * It may be reassigned at run time, and every later request, file address and chat address
     * uses the new value. It must end in '/', as paths are appended directly.
     */
    var baseUrl: String = System.getProperty("api.url", "http://localhost:8080/")
    /**
     * One shared client, so its dispatcher counts every running call; the tests wait on that
     * count.
     */
    val client: OkHttpClient = OkHttpClient()
    val gson: Gson = Gson()

    private val mainHandler = Handler(Looper.getMainLooper())
    private val jsonType = MediaType.parse("application/json; charset=utf-8")
    /**
     * Token type, a space, then the access token; null while nothing has been read or nothing is
     * stored.
     */
    private var authorization: String? = null

    /**
     * Reads the stored sign-in answer; later calls send its token. With nothing stored they send none.
     */
    fun authenticate() {
        // Only the first stored sign-in answer is looked at.
        val auth = Realm.getDefaultInstance().use { it.where(QrAuthenticationResponse::class.java).findFirst() }
        // A missing answer or token leaves authorization null, so signed-in calls then go out
        // without the header.
        authorization = auth?.accessToken?.let { "${auth.tokenType} $it" }
    }

    fun signIn(qrText: String, version: String, pushToken: String?,
               listener: ParsedRequestListener<QrAuthenticationResponse>) =
        parsed(build("POST", "auth/qr", json(QrAuthRequest(qrText, version, pushToken)), false), listener)

    fun signUp(request: SignUpRequest, listener: ParsedRequestListener<QrAuthenticationResponse>) =
        parsed(build("POST", "auth/signup", json(request), false), listener)

    fun getMe(listener: ParsedRequestListener<User>) = parsed(build("GET", "me"), listener)

    fun putMe(request: UserRequest, listener: ParsedRequestListener<User>) =
        parsed(build("PUT", "me", json(request)), listener)

    fun uploadUserImage(file: File, listener: ParsedRequestListener<User>) =
        parsed(build("POST", "me/picture", image(file)), listener)

    fun getUsers(listener: ParsedRequestListener<Page<UserResponse>>) = parsed(build("GET", "users"), listener)

    fun followUser(user: UserResponse, listener: ParsedRequestListener<User>) =
        parsed(build("POST", "users/${user.id}/follow"), listener)

    fun unfollowUser(user: UserResponse, listener: ParsedRequestListener<User>) =
        parsed(build("DELETE", "users/${user.id}/follow"), listener)

    fun getEvents(listener: ParsedRequestListener<Page<Event>>) = parsed(build("GET", "events"), listener)

    fun attendEvent(event: Event, listener: ParsedRequestListener<User>) =
        parsed(build("POST", "events/${event.id}/attend"), listener)

    fun revokeAttendEvent(event: Event, listener: ParsedRequestListener<User>) =
        parsed(build("DELETE", "events/${event.id}/attend"), listener)

    fun getPosts(listener: ParsedRequestListener<Page<Post>>) = parsed(build("GET", "posts"), listener)

    fun postPost(request: PostRequest, listener: ParsedRequestListener<Post>) =
        parsed(build("POST", "posts", json(request)), listener)

    fun uploadPostImage(post: Post, file: File, listener: ParsedRequestListener<Post>) =
        parsed(build("POST", "posts/${post.id}/image", image(file)), listener)

    /**
     * Deleting has no answer to parse, so the raw Response goes to onResponse. It has already been
     * closed by then, so only its status and headers are of use.
     */
    fun deletePost(post: Post, listener: OkHttpResponseListener) =
        enqueue(build("DELETE", "posts/${post.id}"), { it }, listener::onResponse, listener::onError)

    fun likePost(post: Post, listener: ParsedRequestListener<Post>) =
        parsed(build("POST", "posts/${post.id}/like"), listener)

    fun revokeLikePost(post: Post, listener: ParsedRequestListener<Post>) =
        parsed(build("DELETE", "posts/${post.id}/like"), listener)

    fun getPostComments(post: Post, listener: ParsedRequestListener<Page<Comment>>) =
        parsed(build("GET", "posts/${post.id}/comments"), listener)

    fun postComment(request: CommentRequest, listener: ParsedRequestListener<Comment>) =
        parsed(build("POST", "comments", json(request)), listener)

    fun postMessages(request: MessageRequest, listener: ParsedRequestListener<Message>) =
        parsed(build("POST", "messages", json(request)), listener)

    /**
     * The download address of an uploaded file, or "" when there is no file or reference.
     */
    fun fileUrl(file: UploadedFile?): String = file?.reference?.let { baseUrl + "files/" + it } ?: ""

    // A POST without a body sends an empty one, as OkHttp requires a body there.
    private fun build(method: String, path: String,
                        body: RequestBody? = if (method == "POST") RequestBody.create(null, ByteArray(0)) else null,
                        auth: Boolean = true): Request {
        // While no token is cached, every signed-in call checks the store again. A token stored
        // after start is therefore picked up without an explicit authenticate.
        if (auth && authorization == null) authenticate()
        val builder = Request.Builder().url(baseUrl + path).method(method, body)
        if (auth) authorization?.let { builder.header("Authorization", it) }
        return builder.build()
    }

    /**
     * Gson writes each non-null field of the payload under its property name.
     */
    private fun json(body: Any): RequestBody = RequestBody.create(jsonType, gson.toJson(body))

    /**
     * A single form part named "file", holding the file's bytes under the file's own name.
     */
    private fun image(file: File): RequestBody = MultipartBody.Builder().setType(MultipartBody.FORM)
        .addFormDataPart("file", file.name, RequestBody.create(MediaType.parse("image/*"), file)).build()

    // The TypeToken keeps the full type, e.g. Page<Event>, for Gson.
    private inline fun <reified T> parsed(request: Request, listener: ParsedRequestListener<T>) =
        parse(request, object : TypeToken<T>() {}.type, listener)

    /**
     * A body of empty text or "null" parses to null and is reported as an ANError. Malformed JSON
     * throws inside read and reaches onError the same way.
     */
    private fun <T> parse(request: Request, type: Type, listener: ParsedRequestListener<T>) =
        enqueue(request, { gson.fromJson<T>(it.body()!!.string(), type) ?: throw ANError("Empty answer") },
            listener::onResponse, listener::onError)

    // The answer is read on OkHttp's thread; only the listener call goes to the main thread.
    private fun <T> enqueue(request: Request, read: (Response) -> T, done: (T) -> Unit, fail: (ANError) -> Unit) {
        // enqueue returns at once; OkHttp calls one of these two methods later on its own thread.
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // Connection, timeout and cancellation failures land here, wrapped as ANError.
                mainHandler.post { fail(ANError(e)) }
            }

            override fun onResponse(call: Call, response: Response) {
                val result = runCatching {
                    response.use {
                        // For a non-2xx answer the error text holds the status code and the whole
                        // answer body, for example "HTTP 404: " followed by the body.
                        if (!it.isSuccessful) throw ANError("HTTP ${it.code()}: ${it.body()?.string()}")
                        // read runs inside use, so the body is consumed before the response is
                        // closed.
                        read(it)
                    }
                }
                // Any exception from read becomes an ANError: one that already is an ANError is
                // passed on as it is, and any other is wrapped.
                mainHandler.post { result.fold(done) { e -> fail(e as? ANError ?: ANError(e)) } }
            }
        })
    }
}
