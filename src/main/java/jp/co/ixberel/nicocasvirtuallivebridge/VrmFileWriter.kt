/*
 * Starts a VIEW request for result and, when a content URI comes back, copies the file at
 * VrmFileWriterOption.encVrmTempPath into it. onCreate sets RESULTCODE to -1 and isWating to true
 * before the request goes out. onActivityResult stores 1 for a completed copy and 0 otherwise,
 * clears isWating and finishes, so callers poll those shared fields for the outcome.
 */
package jp.co.ixberel.nicocasvirtuallivebridge

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle

import java.io.FileInputStream
import java.io.InputStream
import java.io.OutputStream

class VrmFileWriter: Activity()
{
   /**
    * Copies in 1024-byte chunks until read returns -1. A read of 0 bytes writes nothing and loops
    * again, and neither stream is closed here.
    */
   private fun copyFile(ins: InputStream, out: OutputStream) {
      val buf = ByteArray(1024)
      var length = 0
      while (length != -1) {
         length = ins.read(buf)
         if (length != -1) {
            out.write(buf, 0, length)
         }
      }
   }

   private fun sendReq()
   {
      val req = Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/app/write_vrm"))
      startActivityForResult(req,1)
   }

   private fun vrmFileExist(context: Context, uri: Uri): Boolean{
      val bt = context.getContentResolver().openInputStream(uri)
      if(bt != null){
         if(bt.read() == -1){
            return false
         }
         return true
      }
      return false
   }

   /**
    * Returns false only when the output stream is null; open and copy failures are thrown to the
    * caller. use closes the input, and the inner use block closes the output.
    */
   private fun writeVRM(context: Context,uri: Uri,path: String): Boolean
   {
      FileInputStream(path).use { ins ->
         val ous = context.contentResolver.openOutputStream((uri))
         if(ous != null){
            ous.use {
               copyFile(ins, ous)
               ous.flush()
            }
            return true
         }
      }
      return false
   }

   override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
      super.onActivityResult(requestCode, resultCode, data)
      val dataUri = data?.data
      if (resultCode != RESULT_OK || dataUri == null) {
         VrmFileWriterOption.RESULTCODE = 0
      } else {
         // A missing temp file, an unopenable or null target stream, or a failed copy reports 0.
         VrmFileWriterOption.RESULTCODE = try {
            if (writeVRM(applicationContext, dataUri, VrmFileWriterOption.encVrmTempPath)) 1 else 0
         } catch (e: Exception) {
            0
         }
      }
      VrmFileWriterOption.isWating = false
      finish()
   }
   override fun onCreate(savedInstanceState: Bundle?) {
      super.onCreate(savedInstanceState)
      // Marks this run's outcome as pending (-1) before the request is sent.
      VrmFileWriterOption.RESULTCODE = -1
      VrmFileWriterOption.isWating = true
      sendReq()
   }
}
