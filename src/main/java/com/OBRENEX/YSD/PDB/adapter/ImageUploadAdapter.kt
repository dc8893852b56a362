package com.OBRENEX.YSD.PDB.adapter

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.OBRENEX.YSD.PDB.databinding.ItemUploadImageBinding

/**
 * 反馈图片列表
 *
 * Shows the list it was given, the same instance: the activity adds and removes Uris itself and
 * only notifies this adapter. The delete button reports the row's position to onDelete.
 */
class ImageUploadAdapter(
    private val images: MutableList<Uri>,
    private val onDelete: (Int) -> Unit
) : RecyclerView.Adapter<ImageUploadAdapter.ViewHolder>() {

    class ViewHolder(val binding: ItemUploadImageBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val binding = ItemUploadImageBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        val holder = ViewHolder(binding)
        binding.btnDelete.setOnClickListener {
            // The position is read at tap time; a row that is being removed has none.
            val position = holder.bindingAdapterPosition
            if (position != RecyclerView.NO_POSITION) {
                onDelete(position)
            }
        }
        return holder
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val uri = images[position]
        val imageView = holder.binding.ivImage
        // A picked photo can be several thousand pixels wide; a scaled-down copy is enough for a
        // thumbnail. If it cannot be decoded here, the ImageView loads the Uri itself.
        val thumbnail = decodeThumbnail(imageView.context, uri, THUMBNAIL_SIZE_PX)
        if (thumbnail != null) {
            imageView.setImageBitmap(thumbnail)
        } else {
            imageView.setImageURI(uri)
        }
    }

    override fun getItemCount(): Int = images.size

    private fun decodeThumbnail(context: Context, uri: Uri, targetSize: Int): Bitmap? {
        return try {
            val resolver = context.contentResolver
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null

            // Halve until the smaller side is close to the target size.
            var sampleSize = 1
            while (minOf(bounds.outWidth, bounds.outHeight) / (sampleSize * 2) >= targetSize) {
                sampleSize *= 2
            }
            val options = BitmapFactory.Options().apply { inSampleSize = sampleSize }
            resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, options) }
        } catch (e: Exception) {
            null
        }
    }

    companion object {
        private const val THUMBNAIL_SIZE_PX = 300
    }
}
