/*
 * Collects a feedback or complaint text with up to nine picked images and uploads them as one
 * multipart request. onCreate reads the type from the launching intent, then initViews binds the
 * widgets before setupImageRecyclerView uses rvImages. The adapter, its delete callback and
 * onActivityResult all share the one selectedImages list. Picking runs
 * checkPermissionAndPickImage, then onRequestPermissionsResult if needed, then pickImage and
 * onActivityResult. submitFeedback validates the text, copies each image to cache through
 * uriToFile on the IO dispatcher, posts through Retrofit, then returns to the main thread to
 * restore the controls and either finish or show an error.
 */
package com.OBRENEX.YSD.PDB

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.util.JsonReader
import android.util.JsonToken
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.OBRENEX.YSD.PDB.adapter.ImageUploadAdapter
import com.OBRENEX.YSD.PDB.network.FeedbackApi
import com.OBRENEX.YSD.PDB.ui.PermissionTips
import com.OBRENEX.YSD.PDB.utils.AppSettings
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.StringReader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * 反馈/投诉表单界面
 */
class FeedbackFormActivity : AppCompatActivity() {

    /**
     * Comes from the "feedback_type" extra. Only the value "complaint" changes the title, but the
     * raw string is what gets sent as the type field.
     */
    private lateinit var feedbackType: String
    private lateinit var etContent: EditText
    private lateinit var rvImages: RecyclerView
    private lateinit var imageAdapter: ImageUploadAdapter
    /**
     * The submit button and the progress bar are toggled as a pair: submitFeedback disables one
     * and shows the other, and every path of the upload coroutine reverses both.
     */
    lateinit var btnSubmit: Button
    lateinit var progressBar: ProgressBar

    /**
     * The adapter renders this list directly, so each add or remove here must be followed by an
     * adapter notification to keep the grid in step.
     */
    private val selectedImages = mutableListOf<Uri>()

    companion object {
        private const val REQUEST_IMAGE_PICK = 1001
        private const val REQUEST_PERMISSION = 1002
        // Caps the list both when the add button is tapped and while results from the picker are
        // appended.
        private const val MAX_IMAGES = 9
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_feedback_form)
        supportActionBar?.hide()

        // A missing extra falls back to "feedback", so the screen never runs with an unset type.
        feedbackType = intent.getStringExtra("feedback_type") ?: "feedback"

        initViews()
        setupImageRecyclerView()
    }

    private fun initViews() {
        // 设置标题
        val titleText = findViewById<TextView>(R.id.tvTitle)
        titleText.text = if (feedbackType == "complaint") "投诉" else "问题反馈"

        // 返回按钮
        findViewById<ImageView>(R.id.btnBack)?.setOnClickListener {
            finish()
        }

        // 内容输入框
        etContent = findViewById(R.id.etContent)

        // 图片列表
        rvImages = findViewById(R.id.rvImages)

        // 添加图片按钮
        findViewById<LinearLayout>(R.id.btnAddImage)?.setOnClickListener {
            // This only checks that one slot is free; the picker can still return more images than
            // the slots left, and onActivityResult trims them.
            if (selectedImages.size < MAX_IMAGES) {
                checkPermissionAndPickImage()
            } else {
                Toast.makeText(this, "最多只能上传${MAX_IMAGES}张图片", Toast.LENGTH_SHORT).show()
            }
        }

        // 提交按钮
        btnSubmit = findViewById(R.id.btnSubmit)
        btnSubmit.setOnClickListener {
            submitFeedback()
        }

        // 进度条
        progressBar = findViewById(R.id.progressBar)
    }

    private fun setupImageRecyclerView() {
        // The callback receives the adapter position of the tapped item, which matches the index
        // in selectedImages because the adapter is backed by that same list.
        imageAdapter = ImageUploadAdapter(selectedImages) { position ->
            // 删除图片
            selectedImages.removeAt(position)
            imageAdapter.notifyItemRemoved(position)
            updateImageCount()
        }

        // Three columns, so a full set of nine images fills three rows.
        rvImages.layoutManager = GridLayoutManager(this, 3)
        rvImages.adapter = imageAdapter
    }

    private fun checkPermissionAndPickImage() {
        // Android 13 (TIRAMISU) and later use the media-images permission; older versions need the
        // storage read permission.
        val permission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Manifest.permission.READ_MEDIA_IMAGES
        } else {
            Manifest.permission.READ_EXTERNAL_STORAGE
        }

        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            val what = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                "获取相册及媒体权限"
            } else {
                "获取相册访问权限"
            }
            // The explanation tip is shown before the system dialog so the user sees why the
            // request is made.
            PermissionTips.showTopTip(
                this,
                what,
                "用于选择并上传您主动挑选的图片，不会在后台读取您的照片。",
                3000
            )
            // The answer comes back through onRequestPermissionsResult under REQUEST_PERMISSION,
            // which opens the picker when permission is granted.
            ActivityCompat.requestPermissions(this, arrayOf(permission), REQUEST_PERMISSION)
        } else {
            pickImage()
        }
    }

    private fun pickImage() {
        val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        // With multiple selection allowed, the result may arrive in clipData instead of data,
        // which is why onActivityResult handles both.
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        startActivityForResult(intent, REQUEST_IMAGE_PICK)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_PERMISSION) {
            // Only one permission is requested, so only the first result is checked. An empty
            // array, as with an interrupted request, counts as denied.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                pickImage()
            } else {
                Toast.makeText(this, "需要存储权限才能选择图片", Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled picks and results for other request codes are ignored.
        if (requestCode == REQUEST_IMAGE_PICK && resultCode == Activity.RESULT_OK && data != null) {
            if (data.clipData != null) {
                // 多选
                val clipData = data.clipData!!
                for (i in 0 until clipData.itemCount) {
                    // Example: with 7 already selected and 4 picked, items 0 and 1 are added, then
                    // at i = 2 the size is 9, so a toast shows and the last two are dropped.
                    if (selectedImages.size >= MAX_IMAGES) {
                        Toast.makeText(this, "最多只能上传${MAX_IMAGES}张图片", Toast.LENGTH_SHORT).show()
                        break
                    }
                    selectedImages.add(clipData.getItemAt(i).uri!!)
                }
            } else if (data.data != null) {
                // 单选
                if (selectedImages.size < MAX_IMAGES) {
                    // When the list is already full, a single picked image is not added and no
                    // toast is shown.
                    selectedImages.add(data.data!!)
                }
            }
            // A full refresh is used because any number of items may have been appended above.
            imageAdapter.notifyDataSetChanged()
            updateImageCount()
        }
    }

    private fun updateImageCount() {
        val countText = findViewById<TextView>(R.id.tvImageCount)
        // Shows the count against the limit, for example "3/9". If the layout has no such view,
        // nothing is updated.
        countText?.text = "${selectedImages.size}/$MAX_IMAGES"
    }

    private fun submitFeedback() {
        // Trimmed first, so input made only of spaces takes the empty branch.
        val content = etContent.text.toString().trim()
        if (content.isEmpty()) {
            Toast.makeText(this, "请输入反馈内容", Toast.LENGTH_SHORT).show()
            return
        }
        // length counts UTF-16 units, so ten Chinese characters meet the minimum.
        if (content.length < 10) {
            Toast.makeText(this, "反馈内容至少需要10个字符", Toast.LENGTH_SHORT).show()
            return
        }

        // 禁用按钮
        btnSubmit.isEnabled = false
        progressBar.visibility = View.VISIBLE

        // Scoped to the activity, so leaving the screen cancels the upload and its view updates.
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                // 创建API实例
                val logging = HttpLoggingInterceptor().apply {
                    // BODY logs the full request and response bodies, while the Authorization
                    // header value is masked in that log.
                    level = HttpLoggingInterceptor.Level.BODY
                    redactHeader("Authorization")
                }
                // A new client and Retrofit instance are built on each submit, using the base URL
                // from ApiService.
                val client = OkHttpClient.Builder()
                    .addInterceptor(logging)
                    .build()

                val retrofit = Retrofit.Builder()
                    .baseUrl(com.OBRENEX.YSD.PDB.network.ApiService.BASE_URL)
                    .client(client)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()

                val api = retrofit.create(FeedbackApi::class.java)

                // 准备请求数据
                val typeBody = feedbackType.toRequestBody("text/plain".toMediaTypeOrNull())
                val contentBody = content.toRequestBody("text/plain".toMediaTypeOrNull())
                val token = AppSettings.getToken(this@FeedbackFormActivity)
                val auth = "Bearer ${token ?: ""}"

                // 准备图片
                val imageFiles = mutableListOf<MultipartBody.Part>()
                // An image that fails to copy is logged and skipped, so the request still goes out
                // with the others, in their original order.
                for (uri in selectedImages) {
                    try {
                        val file = uriToFile(uri)
                        val requestFile = file.asRequestBody("image/*".toMediaTypeOrNull())
                        // Every image is sent under the same "images" field name, with the temp
                        // file's name as its filename.
                        val part = MultipartBody.Part.createFormData("images", file.name, requestFile)
                        imageFiles.add(part)
                    } catch (e: Exception) {
                        Log.e("FeedbackForm", "Error converting URI to file", e)
                    }
                }

                // 发送请求
                val response = api.submitFeedback(auth, typeBody, contentBody, imageFiles)

                // Views may only be touched on the main thread, so the result is handled after
                // switching back from IO.
                withContext(Dispatchers.Main) {
                    progressBar.visibility = View.GONE
                    btnSubmit.isEnabled = true

                    if (response.isSuccessful) {
                        val data = response.body()
                        // Success needs both an HTTP 2xx status and a true success flag in the
                        // body. A null body falls to the failure branch.
                        if (data?.success == true) {
                            Toast.makeText(this@FeedbackFormActivity, data.message ?: "提交成功，感谢您的反馈！", Toast.LENGTH_LONG).show()
                            // The form closes only on success; on failure the text and images stay
                            // so the user can resubmit.
                            finish()
                        } else {
                            val msg = data?.message ?: "提交失败，请重试"
                            Toast.makeText(this@FeedbackFormActivity, msg, Toast.LENGTH_SHORT).show()
                        }
                    } else {
                        // 解析 detail 错误信息
                        val errMsg = try {
                            val raw = response.errorBody()?.string()
                            // 处理 {"detail": "..."} 或 {"message": "..."}，其余情况使用响应消息
                            val serverMessage = if (raw != null) {
                                val jr = JsonReader(StringReader(raw))
                                try {
                                    if (jr.peek() == JsonToken.BEGIN_OBJECT) {
                                        jr.beginObject()
                                        // result starts as the HTTP reason phrase, so an object
                                        // without detail or message yields that phrase.
                                        // {"detail":"x"} gives "x", while {"error":"x"} gives
                                        // response.message().
                                        var result: String? = response.message()
                                        while (jr.hasNext()) {
                                            val name = jr.nextName()
                                            if (name == "detail" || name == "message") {
                                                // If detail holds an array or an object, nextString
                                                // throws. The catch below then returns null, and the
                                                // code-and-phrase fallback is used.
                                                result = jr.nextString()
                                                break
                                            } else {
                                                jr.skipValue()
                                            }
                                        }
                                        result
                                    } else {
                                        // A top-level array or other non-object JSON gives null,
                                        // which leads to the fallback message.
                                        null
                                    }
                                } catch (e: Exception) {
                                    null
                                }
                            } else null
                            // For example, a 500 response with no usable body shows the fixed
                            // prefix followed by "500 Internal Server Error".
                            serverMessage ?: "提交失败：${response.code()} ${response.message()}"
                        } catch (e: Exception) {
                            "提交失败：${response.code()} ${response.message()}"
                        }
                        Toast.makeText(this@FeedbackFormActivity, errMsg, Toast.LENGTH_LONG).show()
                    }
                }
            } catch (e: Exception) {
                // Network and IO failures from the request itself end up here, and the exception
                // message is shown as is.
                Log.e("FeedbackForm", "Error submitting feedback", e)
                withContext(Dispatchers.Main) {
                    progressBar.visibility = View.GONE
                    btnSubmit.isEnabled = true
                    Toast.makeText(this@FeedbackFormActivity, "提交失败：${e.message}", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    private fun uriToFile(uri: Uri): File {
        // A null stream is turned into an IOException, which the per-image catch in submitFeedback
        // logs before skipping that image.
        val inputStream = contentResolver.openInputStream(uri)
            ?: throw IOException("Cannot open input stream")
        // Each upload is copied into cacheDir under a name of its own: several images copied within
        // one millisecond must not overwrite each other before the request reads them. The name
        // always ends in .jpg whatever the source format.
        val file = File.createTempFile("upload_", ".jpg", cacheDir)
        // The nested use blocks close both streams even if the copy throws partway through.
        inputStream.use { input ->
            FileOutputStream(file).use { output ->
                input.copyTo(output)
            }
        }
        return file
    }
}
