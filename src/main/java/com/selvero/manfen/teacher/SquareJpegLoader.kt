/*
 * Turns an image at a content URI into 512×512 JPEG bytes at quality 88: a bounds-only decode
 * rejects sides under 128 pixels, a second, sampled decode loads it, then the centred square is
 * cropped, scaled and compressed.
 */
package com.selvero.manfen.teacher

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.ByteArrayOutputStream

suspend fun loadSquareJpeg(context:Context,uri:Uri):ByteArray {val bounds=BitmapFactory.Options().apply{inJustDecodeBounds=true};context.contentResolver.openInputStream(uri).use{BitmapFactory.decodeStream(it,null,bounds)};require(bounds.outWidth>=128&&bounds.outHeight>=128)
 // The sample size is the shorter side divided by 1024, at least 1; a 4000×3000 image decodes at
 // 2.
 val bitmap=context.contentResolver.openInputStream(uri).use{BitmapFactory.decodeStream(it,null,BitmapFactory.Options().apply{inSampleSize=(minOf(bounds.outWidth,bounds.outHeight)/1024).coerceAtLeast(1)})}?:error("图片读取失败")
 // The identity checks avoid recycling a bitmap twice when createBitmap returns the same instance.
 val side=minOf(bitmap.width,bitmap.height);val crop=Bitmap.createBitmap(bitmap,(bitmap.width-side)/2,(bitmap.height-side)/2,side,side);val avatar=Bitmap.createScaledBitmap(crop,512,512,true);return ByteArrayOutputStream().use{avatar.compress(Bitmap.CompressFormat.JPEG,88,it);it.toByteArray()}.also{avatar.recycle();if(crop!==avatar)crop.recycle();if(bitmap!==crop)bitmap.recycle()}}
