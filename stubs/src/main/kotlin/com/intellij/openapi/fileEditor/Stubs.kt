// Plain stand-in for this host package.
package com.intellij.openapi.fileEditor

class FileDocumentManager {
  /**
   * This stub does nothing; the platform writes every unsaved document to disk.
   */
  fun saveAllDocuments() {}

  companion object {
    fun getInstance() = FileDocumentManager()
  }
}
