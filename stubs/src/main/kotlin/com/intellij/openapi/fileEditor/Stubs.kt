// Plain stand-in for the host's package com.intellij.openapi.fileEditor.
package com.intellij.openapi.fileEditor

class FileDocumentManager {
  fun saveAllDocuments() {}

  companion object {
    fun getInstance() = FileDocumentManager()
  }
}
