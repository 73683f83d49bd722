/*
 * Static fields the launcher and writer activity share for path, flags and outcome.
 */
package jp.co.ixberel.nicocasvirtuallivebridge

class VrmFileWriterOption {
   companion object {
      var isWating: Boolean = false
      var overwriteMode: Boolean = false
      var encVrmTempPath = ""
      var RESULTCODE = -1
   }
}
