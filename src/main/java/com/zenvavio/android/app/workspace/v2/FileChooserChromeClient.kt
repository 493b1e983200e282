/*
 * Connects a WebView's file-upload requests to the system picker and camera, and answers the page
 * with the chosen image. A page request arrives through onShowFileChooser or an openFileChooser
 * overload, which stores the page's callback; permissions are checked first, and a missing one is
 * handed to the host, whose answer comes back through onPermissionsResult. openChooser then starts
 * either a chooser offering the document picker plus the camera, or the picker alone. deliverFiles
 * takes the returned URI (or none after a camera shot), resizes it and answers and clears both
 * stored callbacks. The host must be set before any of this, since most paths dereference it with
 * !!.
 */
package com.zenvavio.android.app.workspace.v2

import android.Manifest
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Parcelable
import android.provider.MediaStore
import android.text.TextUtils
import android.util.Log
import android.webkit.ConsoleMessage
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import app.imaging.UriImageResizer
import java.io.File
import java.io.IOException

class FileChooserChromeClient : WebChromeClient() {

    private var host: ChromeClientHost? = null

    /**
     * Callback of the array-based chooser; a non-null value means a page request is still waiting
     * for an answer.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Set when a capture file is made and cleared after delivery; it only feeds log output.
     */
    private var cameraPhotoPath: String? = null
    /**
     * Content URI given to the camera as its output target; a non-null value means a capture file
     * is waiting to be delivered or deleted.
     */
    private var cameraUri: Uri? = null

    /**
     * Single-Uri callback of the openFileChooser overloads, answered together with
     * filePathCallback in deliverFiles.
     */
    private var uploadMessage: ValueCallback<Uri>? = null

    /**
     * Everything this client needs from its owner: starting the picker, closing, asking for
     * permissions, showing progress and giving a Context.
     */
    interface ChromeClientHost {
        fun startActivityForResult(intent: Intent, requestCode: Int)

        fun onClose()

        fun requestPermissions()

        fun setProgress(progress: Int)

        fun getContext(): Context
    }

    @Throws(IOException::class)
    private fun createImageFile(): File {
        // storageDir is null when there is no host or no external storage; File.createTempFile
        // then falls back to the default temp directory.
        val storageDir = host?.getContext()?.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        val imageFile = File.createTempFile(
            "capture",  /* prefix */
            ".jpg",  /* suffix */
            storageDir /* directory */
        )
        cameraPhotoPath = imageFile.absolutePath
        return imageFile
    }

    private fun isMemoryAvailable(): Boolean {
        val context = host?.getContext()
        if (context != null) {
            // The threshold is in decimal megabytes, e.g. an availMem of 1,200,000,000 bytes gives
            // 1200 > 800 on Android 11 and later, so the camera is offered.
            val requiredMb = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                300
            } else {
                800
            }

            val activityManager = ContextCompat.getSystemService(context, ActivityManager::class.java)
            val memoryInfo = ActivityManager.MemoryInfo()
            activityManager!!.getMemoryInfo(memoryInfo)
            val bytesPerMb = 1000000L
            log("memoryInfo.availMem: " + memoryInfo.availMem / bytesPerMb + " / " + requiredMb + " ")
            return memoryInfo.availMem / bytesPerMb > requiredMb
        }
        log("isMemoryAvailable false")
        return false
    }

    // Debug output is disabled
    private fun log(msg: String) {}

    // From Android 10 the capture file (in the app's own folder) needs no storage permission,
    // which recent versions no longer grant.
    private fun storagePermission(): Int =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) PackageManager.PERMISSION_GRANTED
        else ContextCompat.checkSelfPermission(host!!.getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)

    /**
     * Always builds a one-element array, so results[0] below exists on every path.
     */
    fun deliverFiles(data: Uri?) {
        val resizer = UriImageResizer(host!!.getContext())
        var results: Array<Uri> = emptyArray()
        // EXTRA_OUTPUT makes the camera write to cameraUri and return no data, so a null or empty
        // data means a photo was taken. With no cameraUri, the callback gets Uri.EMPTY rather than
        // an empty array. The photo is delivered once, so cameraUri is then cleared.
        if (data == null || TextUtils.isEmpty(data.toString())) {
            // If there is not data, then we may have taken a photo
            log("openFile camera: " + cameraPhotoPath)
            results = if (cameraUri == null) {
                arrayOf(Uri.EMPTY)
            } else {
                arrayOf(resizer.resizeImage(cameraUri!!))
            }
            cameraPhotoPath = null
            cameraUri = null
        } else {
            log("openFile gallery: $data")
            results = arrayOf(resizer.resizeImage(data))
            if (host != null) {
                if (cameraUri != null) {
                    host!!.getContext().contentResolver.delete(cameraUri!!, null, null)
                }
                cameraUri = null
            }
        }
        log("openFile results " + results[0].path)
        // Both callbacks are answered once and then nulled, so a later delivery cannot reach an
        // old page request.
        filePathCallback?.onReceiveValue(results)
        uploadMessage?.onReceiveValue(results[0])
        filePathCallback = null
        uploadMessage = null
    }

    fun setHost(host: ChromeClientHost?) {
        this.host = host
    }

    /**
     * After the permission answer: the pending chooser opens when both permissions are now
     * granted; otherwise the page's callback is answered with nothing.
     */
    fun onPermissionsResult() {
        // Only the array-based request waits on permissions; the openFileChooser overloads call
        // openChooser directly.
        if (filePathCallback == null) return
        val permissionStorage = storagePermission()
        val permissionCamera = ContextCompat.checkSelfPermission(
            host!!.getContext(),
            Manifest.permission.CAMERA
        )
        if (permissionStorage == PackageManager.PERMISSION_GRANTED && permissionCamera == PackageManager.PERMISSION_GRANTED) {
            openChooser()
        } else {
            filePathCallback!!.onReceiveValue(null)
            filePathCallback = null
        }
    }

    /**
     * Both branches start their intent with request code 1101; the camera is offered only when the
     * device has a camera and CAMERA is granted.
     */
    fun openChooser() {
        val hasCameraFeature: Boolean = host!!.getContext().packageManager
            .hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)
        val permission = ContextCompat.checkSelfPermission(
            host!!.getContext(),
            Manifest.permission.CAMERA
        )
        if (hasCameraFeature && permission == PackageManager.PERMISSION_GRANTED) {
            // Create the camera_intent ACTION_IMAGE_CAPTURE it will open the camera for taking
            // a picture
            var takePictureIntent: Intent? = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            if (takePictureIntent!!.resolveActivity(host!!.getContext().packageManager) != null) {
                // Create the File where the photo should go
                var photoFile: File? = null
                try {
                    photoFile = createImageFile()
                } catch (ex: IOException) {
                    // Error occurred while creating the File
                    Log.e("V2ChromeClient", "Unable to create Image File", ex)
                }
                // Continue only if the File was successfully created
                if (photoFile == null) {
                    log("photoFile is null")
                    // Without a capture file the camera option is dropped, and cameraUri keeps
                    // whatever it held before.
                    takePictureIntent = null
                } else {
                    // The FileProvider authority string must match the provider declared for this
                    // app, or getUriForFile throws.
                    cameraUri = FileProvider.getUriForFile(
                        host!!.getContext(),
                        "com.zenvavio.android.fileprovider",
                        photoFile
                    )
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri)
                    log("get mCameraPhotoPath: $cameraPhotoPath ==> $cameraUri")
                }
            } else {
                log("No takePictureIntent")
            }
            // Filesystem
            val contentSelectionIntent = Intent()
            contentSelectionIntent.action = Intent.ACTION_OPEN_DOCUMENT
            contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE)
            contentSelectionIntent.type = "image/*"

            // Create a chooser intent to select the source to get image from.
            // The source can be camera_intent's (ACTION_IMAGE_CAPTURE) or file manager (ACTION_OPEN_DOCUMENT)
            // The user can choose either of the options.
            val intentArray: Array<Parcelable> = if (takePictureIntent != null && isMemoryAvailable()) {
                arrayOf(takePictureIntent)
            } else {
                arrayOf(Intent())
            }
            // The document picker is the chooser's main target, and the camera capture intent is
            // added as an extra initial entry.
            val chooserIntent = Intent(Intent.ACTION_CHOOSER)
            chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent)
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray)
            log("chooserIntent arr:" + intentArray.size + " " + intentArray[0].toString())
            host?.startActivityForResult(chooserIntent, 1101)
        } else {
            // If there is no Camera, get the result from a gallery.
            val i = Intent()
            i.action = Intent.ACTION_OPEN_DOCUMENT
            i.addCategory(Intent.CATEGORY_OPENABLE)
            i.type = "image/*"
            log("no cameraFeature")
            host?.startActivityForResult(i, 1101)
        }
    }

    /**
     * Each shorter overload fills the missing arguments with empty strings and ends in the
     * three-argument version.
     */
    fun openFileChooser(uploadMsg: ValueCallback<Uri>) {
        log("API version < 3.0")
        openFileChooser(uploadMsg, "")
    }

    fun openFileChooser(uploadMsg: ValueCallback<Uri>, acceptType: String) {
        log("openFileChooser " + uploadMsg + " " + acceptType)
        openFileChooser(uploadMsg, acceptType, "")
    }

    override fun openFileChooser(uploadMsg: ValueCallback<Uri>, acceptType: String, capture: String) {
        log("Android 4.1 $acceptType $capture")
        // A still-pending single-Uri request is answered with null before the new one replaces it.
        if (uploadMessage != null) {
            uploadMessage!!.onReceiveValue(null)
            log("Clear onReceiveValue: $uploadMessage")
        }
        uploadMessage = uploadMsg
        openChooser()
    }

    override fun onCloseWindow(window: WebView?) {
        super.onCloseWindow(window)
        log("onCloseWindow")
        // host.onClose runs only for a non-null window.
        if (window == null) return
        host?.onClose()
    }

    override fun onConsoleMessage(message: ConsoleMessage?): Boolean {
        if (message != null) {
            val msg = message.message()
            // The browser's refusal to let a script close the window is treated as a close request
            // for the host.
            if (msg == "Scripts may close only the windows that were opened by it.") {
                host?.onClose()
            } else {
                if (message.sourceId() != null && message.sourceId().contains("converse.js")) {
                    return true  // suppress messages from converse.js
                }
                // Known chatty messages are swallowed by returning true; anything else is logged
                // and then passed to the default handler.
                if (msg!!.contains("INFO:CONSOLE") || msg.contains("INFO:DEBUG") || msg.contains("INFO: _dataRecv called") || msg.contains(
                        "<body rid="
                    ) || msg.contains("<body xmlns:stream=") || msg.contains("Message carbons have been enabled.")
                    || msg.contains("sending blank request") || msg.contains("DEBUG: ")
                ) {
                    return true
                }
            }
            Log.d(
                "V2ChromeClient",
                "consoleMessage " + message.sourceId() + " " + message.lineNumber() + ": " + msg
            )
        }
        return super.onConsoleMessage(message)
    }

    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        super.onProgressChanged(view, newProgress)
        if (view == null) return
        host?.setProgress(newProgress)
    }

    /**
     * Always returns true, meaning this client takes the request and answers filePathCallback
     * itself, now or after the permission result.
     */
    override fun onShowFileChooser(
        webview: WebView, filePathCallback: ValueCallback<Array<Uri>>,
        fileChooserParams: FileChooserParams
    ): Boolean {
        // first we need to check permissions
        log("onShowFileChooser 5.0+ " + filePathCallback + " // " + fileChooserParams)

        // Double check that we don't have any existing callbacks
        if (this.filePathCallback != null) {
            this.filePathCallback!!.onReceiveValue(null)
            log("onShowFileChooser clears onReceiveValue: " + this.filePathCallback)
        }
        this.filePathCallback = filePathCallback

        val permissionStorage = storagePermission()
        val permissionCamera = ContextCompat.checkSelfPermission(
            host!!.getContext(),
            Manifest.permission.CAMERA
        )
        if (permissionStorage != PackageManager.PERMISSION_GRANTED || permissionCamera != PackageManager.PERMISSION_GRANTED) {
            log("onShowFileChooser: requestPermissions")
            // The stored callback stays pending until onPermissionsResult opens the chooser or
            // answers null.
            host?.requestPermissions()
            return true
        }
        openChooser()
        return true
    }
}
