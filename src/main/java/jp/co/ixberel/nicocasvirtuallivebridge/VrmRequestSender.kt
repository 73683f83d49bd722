/*
 * Stores the path and overwrite flag, then starts the writer activity from
 * UnityPlayer.currentActivity. It exposes the pending flag and result code for polling.
 */
package jp.co.ixberel.nicocasvirtuallivebridge

import android.app.Activity
import android.content.Intent

import com.unity3d.player.UnityPlayer

class VrmRequestSender
{
   companion object {

      /**
       * JvmName makes the Java getter getIsWating instead of the default name for an is-prefixed
       * property.
       */
      val isWating: Boolean
         @JvmName("getIsWating")
         get() {return VrmFileWriterOption.isWating;}

      val resultCode: Int
         get() {return VrmFileWriterOption.RESULTCODE;}

      fun launch(path: String, overwriteMode:Boolean) {
         VrmFileWriterOption.encVrmTempPath = path
         VrmFileWriterOption.overwriteMode = overwriteMode
         // Set here before the activity starts, so a poll right after launch already sees a
         // pending write.
         VrmFileWriterOption.isWating = true
         val intent = Intent()
         val player: Activity = UnityPlayer.currentActivity
         intent.action = "android.intent.action.VIEW"
         intent.setClassName(player, "jp.co.ixberel.nicocasvirtuallivebridge.VrmFileWriter")
         player.startActivity(intent)
      }
   }
}
