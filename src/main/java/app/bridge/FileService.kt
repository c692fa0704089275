/*
 * Stores, lists, encodes, opens, shares and deletes files in an app-specific external directory,
 * and keeps picker selections in memory. Every stored name is the encoded app slug (or the app
 * group id for shared files), a hyphen, then the caller's name. prefixFileName builds that name,
 * and resolveFileName or storageFile check it before any File is made. downloadFile writes through
 * the HTTP service into a name from resolveFileName, while openFile and shareFile turn a stored
 * file into a URI via getFileUri. pickFiles registers each chosen URI under a random id in
 * selectedFilesInMemory, which encodeFile reads when given a fileId.
 */
package app.bridge

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Base64
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import app.ralrirel.RalrirelSuperApp
import app.ralrirel.ui.ClosableActivity
import crypto.SlugEncoder
import java.io.File
import java.io.FileInputStream
import java.util.UUID
import tech.pritafen.ralrirel.android.service.model.DeleteFileInput
import tech.pritafen.ralrirel.android.service.model.DownloadInput
import tech.pritafen.ralrirel.android.service.model.RalrirelFile
import tech.pritafen.ralrirel.android.service.model.EncodeInput
import tech.pritafen.ralrirel.android.service.model.EncodeOutput
import tech.pritafen.ralrirel.android.service.model.OpenFileInput
import tech.pritafen.ralrirel.android.service.model.OpenFilePickerInput
import tech.pritafen.ralrirel.android.service.model.SelectedFile
import tech.pritafen.ralrirel.android.service.model.SelectedFileInMemory
import tech.pritafen.ralrirel.android.service.model.ShareFileInput

class FileService(
    val superApp: RalrirelSuperApp,
    val documentPicker: DocumentPickerService
) {

    /**
     * Picker selections keyed by the UUID that pickFiles returns to the caller; encodeFile
     * resolves a fileId through this map.
     */
    val selectedFilesInMemory =
        HashMap<String, SelectedFileInMemory>()


    /**
     * Lists the current app's files from the given service's storage directory. With an encoded
     * slug S the prefix is S-, and a file matches when the text before its first hyphen equals the
     * prefix with hyphens removed. The listed name has the prefix removed, and size is the length
     * as Int. The result is empty when the directory is missing or unreadable; otherwise it is
     * sorted case-insensitively by name.
     */
    fun listSavedFiles(p: FileService): List<RalrirelFile> {
        var files: List<RalrirelFile> = emptyList()
        val storageDir = p.getStorageDirectory()
        if (storageDir != null && storageDir.exists()) {
            val filesInDir = storageDir.listFiles()
            if (filesInDir != null) {
                // Built from an empty name with isShared false, so only the app's own prefix is
                // matched, not an app group's.
                val prefix = p.prefixFileName("", false)
                filesInDir.forEach { file ->
                    val fileAppId = file.name.split("-")[0]
                    val appName = prefix.replace("-","")
                    if(fileAppId == appName){
                        val fileName = file.name.replace(prefix,"")
                        files = files + RalrirelFile(fileName = fileName,size = file.length().toInt())
                    }
                }
            }

            files = files.sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) {
                it.fileName
            })
        }
        return files
    }

    suspend fun downloadFile( input: DownloadInput): RalrirelFile {
        // Names longer than 200 characters are rejected before storage is touched.
        if(input.fileName.length>200){
            throw Exception("Ralrirel.FileServiceError.file.name.is.too.big")
        }
        val storageDir = this.getStorageDirectory()
            ?: throw Exception("Ralrirel.FileServiceError.failed.to.save")

        // May add a numeric suffix so an existing file is not overwritten; the returned name
        // already carries the prefix.
        val sanitizedFileName = this.resolveFileName(input.fileName,storageDir, isShared = input.shared)
        val file = File(storageDir.path, sanitizedFileName)

        val httpService = this.superApp.superAppService.httpService
        httpService.downloadFile(input,file)

        // A zero-length file, including one the download never wrote to, counts as a failure.
        if (file.length().toInt() != 0) {
            // Drops everything up to the first hyphen, so S-report-0.pdf is reported as
            // report-0.pdf.
            return RalrirelFile(file.name.split('-').drop(1).joinToString("-"), file.length().toInt())
        } else {
            throw Exception("Ralrirel.FileServiceError.failed.to.download")
        }
    }

    fun encodeFile( args: EncodeInput): EncodeOutput {
        val storageDir = this.getStorageDirectory()
        // At least one of fileName or fileId is needed. When fileId is set it wins and fileName is
        // ignored, even if the id is unknown.
        if (args.fileName == null && args.fileId == null) {
            throw Exception("Ralrirel.FileServiceError.encode.fileName.or.fileId.required")
        }
        if(args.fileId != null){
            val selectedFileInMemory = this.selectedFilesInMemory[args.fileId]
            if(selectedFileInMemory != null){
                val context = this.superApp.machineContext.requireUiActivity()
                // The picked URI is read through the content resolver. The display-name query only
                // gates the read, because a null cursor leaves inputStream null.
                val inputStream = context.contentResolver.query(
                    selectedFileInMemory.url, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null
                )?.use {
                    it.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    it.moveToFirst()
                    context.contentResolver.openInputStream(selectedFileInMemory.url)
                }
                // No size cap applies to picked files; NO_WRAP keeps the Base64 output on one
                // line.
                val base64 = Base64.encodeToString(inputStream?.use { it.readBytes() }, Base64.NO_WRAP)
                return EncodeOutput(type = "base64", data =base64.trim())
            }else{
                throw Exception("Ralrirel.FileServiceError.fileNotFound")
            }
        }
        val file = args.fileName?.let {
            this.storageFile(storageDir, it, args.shared)
        }
        if (file != null && file.exists()) {
            // Stored files over 10 * 1024 * 1024 = 10,485,760 bytes are refused before any read.
            if (file.length().toInt() > 10 * 1024 * 1024) {
                throw Exception("Ralrirel.FileServiceError.encode.file.too.large")
            }

            try {
                val byteArray = ByteArray(file.length().toInt())
                FileInputStream(file).use { fis ->
                    fis.read(byteArray)
                }
                // Use Base64 from android.util
                val base64 = Base64.encodeToString(byteArray, Base64.NO_WRAP)

                return EncodeOutput(type = "base64", data =base64.trim() )
            } catch (e: Exception) {
                // Any read failure is logged and then replaced by a single generic error code.
                e.printStackTrace()
                throw Exception("Ralrirel.FileServiceError.encode.file.read.error")

            }
        } else {
            throw Exception("Ralrirel.FileServiceError.file.not.found")
        }
    }

    fun openFile( input: OpenFileInput) {
        val context = this.superApp.machineContext.requireUiActivity()
        val storageDir = this.getStorageDirectory()
        // storageFile returns null only when the prefixed name has a directory part, so such names
        // surface as not found.
        val file = this.storageFile(storageDir, input.fileName, input.shared)
            ?: throw Exception("Ralrirel.FileServiceError.file.not.found")
        if (file.exists()) {
            try {
                val intent = Intent(Intent.ACTION_VIEW)
                val uri: Uri = getFileUri(file,input.fileName)
                // The MIME type comes from the path's extension, e.g. .pdf gives application/pdf;
                // an unknown extension leaves it null.
                val mimeType = MimeTypeMap.getFileExtensionFromUrl(
                    file.path
                )?.let {
                    MimeTypeMap.getSingleton()
                        .getMimeTypeFromExtension(it)
                }
                intent.setDataAndType(uri, mimeType)
                // Lets the receiving app read the content URI without needing its own storage
                // permission.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                context.startActivity(intent)

            } catch (e: ActivityNotFoundException) {
                // ActivityNotFoundException is caught before the general Exception, so the
                // missing-handler case keeps its own error code.
                throw Exception("Ralrirel.FileServiceError.no.app.available.to.open.this.file.type")
            } catch (e: Exception) {
                throw Exception("Ralrirel.FileServiceError.cannot.open.file")
            }
        } else {
            throw Exception("Ralrirel.FileServiceError.file.not.found")
        }
    }

    fun shareFile( input: ShareFileInput) {
        val context = this.superApp.machineContext.requireUiActivity()
        val storageDir = this.getStorageDirectory()
        val file = this.storageFile(storageDir, input.fileName, input.shared)
            ?: throw Exception("Ralrirel.FileServiceError.file.not.found")
        if (file.exists()) {
            try {
                val uri: Uri = getFileUri(file,input.fileName)
                val shareIntent =
                    Intent(Intent.ACTION_SEND)
                        .putExtra(Intent.EXTRA_STREAM, uri)
                val mimeType = MimeTypeMap.getFileExtensionFromUrl(
                    file.path
                )?.let {
                    MimeTypeMap.getSingleton()
                        .getMimeTypeFromExtension(it)
                }
                shareIntent.type = mimeType
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                // Wrapping the intent in a chooser makes the system show its target picker with
                // the title Share.
                context
                    .startActivity(
                        Intent.createChooser(
                            shareIntent,
                            "Share"
                        )
                    )
            } catch (e: ActivityNotFoundException) {
                throw Exception("Ralrirel.FileServiceError.no.app.available.to.share.this.file.type")
            } catch (e: Exception) {
                throw Exception("Ralrirel.FileServiceError.cannot.share.file")
            }
        } else {
            throw Exception("Ralrirel.FileServiceError.file.not.found")
        }
    }

    fun deleteFile( fileInput: DeleteFileInput) {
        val storageDir =
            this.getStorageDirectory() ?: throw Exception("Ralrirel.FileServiceError.file.do.not.found")
        val file = this.storageFile(storageDir, fileInput.fileName, fileInput.shared)
            ?: throw Exception("Ralrirel.FileServiceError.failedToDeleteFile")
        // Only an existing file is deleted. A missing file raises failedToDeleteFile, as does a
        // name with a directory part.
        if (file.exists()) {
            file.delete()
        } else {
            throw Exception("Ralrirel.FileServiceError.failedToDeleteFile")
        }
    }

     suspend fun pickFiles( input: OpenFilePickerInput): List<SelectedFile> {
        val selectedFiles = ArrayList<SelectedFile>()
        val context =  this.superApp.machineContext.requireUiActivity()
        // The UI activity must be a ClosableActivity, or the cast throws before the picker opens.
        val uris: List<Uri> =  this.documentPicker.pick(input, activity = context as ClosableActivity)
        uris.forEach { uri ->
            var fileName = uri.path?.split("/")?.last()
            // Stays -1 when the provider reports no size.
            var size: Long = -1
            this.superApp.machineContext.requireUiActivity().contentResolver.query(uri, null, null, null, null)
                ?.use { cursor ->
                    val sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE)
                    if (cursor.moveToFirst() && sizeIndex != -1) {
                        size = cursor.getLong(sizeIndex)
                    }
                    val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    // isAfterLast is true after moveToFirst on an empty cursor, so no row is read
                    // in that case.
                    if (nameIndex != -1 && !cursor.isAfterLast) fileName = cursor.getString(nameIndex) ?: fileName
                }
            val fileId = UUID.randomUUID().toString()
            // A URI with neither a path nor a display name is skipped and gets no id.
            fileName?.let {
                selectedFiles.add(
                     SelectedFile(fileId = fileId,
                        fileName = it,
                        size = size.toInt()
                    )
                )
                // Remembers the URI under the same id returned to the caller, so encodeFile can
                // read it later.
                this.selectedFilesInMemory[fileId] =
                    SelectedFileInMemory(id = fileId,
                        name = it,
                        url = uri
                    )
            }
        }
        return selectedFiles
    }

    fun resolveFileName(
        fileName: String,
        storageDir: File,
        isShared:Boolean
    ): String {
        // The prefix is added first, so the plain-name and extension checks see the full stored
        // name.
        val sanitizedFileName = this.prefixFileName(fileName,isShared)
        if (!isPlainFileName(sanitizedFileName)) {
            throw Exception("Ralrirel.FileServiceError.failed.to.save")
        }

        // The extension is the text after the last dot: S-report.v2.pdf gives name S-report.v2 and
        // extension pdf. A name with no dot fails.
        val splitFileName = sanitizedFileName.split(".")
        if(splitFileName.size < 2){
            throw Exception("Ralrirel.FileServiceError.invalidExtension")
        }
        val extension = splitFileName.last()
        val name = splitFileName.dropLast(1).joinToString(".")
        // Compared in lower case, so PDF and pdf are treated alike against FileExtensions.allowed.
        if(!FileExtensions.allowed.contains(extension.lowercase()) ){
            throw Exception("Ralrirel.FileServiceError.invalidExtension")
        }

        var file = File(storageDir, sanitizedFileName)

        // Probes for the first free name: if S-a.pdf exists it tries S-a-0.pdf, then S-a-1.pdf,
        // and so on.
        var i = 0
        while (file.exists()) {
            val newFileName = "$name-$i.$extension"
            file = File(storageDir, newFileName)
            i += 1
        }

        return file.name
    }

    fun prefixFileName(fileName: String,isShared: Boolean):String {
        // Falls back to an empty slug when there is no current app context. A shared request uses
        // the app group id instead, when one exists.
        var appSlug = this.superApp.superAppContext?.currentRalrirelAppContext?.slug ?: ""
        val appGroupName = this.superApp.superAppContext?.currentRalrirelAppContext?.appGroup?.id
        if(isShared && appGroupName!= null){
            appSlug = appGroupName
        }
        return  "${SlugEncoder.encode(appSlug)}-${fileName}"
    }

    /**
     * File(name).name drops any directory part, so equality holds only for a bare name: ../x and
     * a/b fail, x.pdf passes, and an empty name fails.
     */
    private fun isPlainFileName(name: String): Boolean =
        name.isNotEmpty() && File(name).name == name

    /**
     * Builds the path of an existing stored file for reading or deleting, with no collision
     * handling. A null storageDir makes File use the bare name.
     */
    private fun storageFile(storageDir: File?, fileName: String, isShared: Boolean): File? {
        val prefixedName = this.prefixFileName(fileName, isShared)
        if (!isPlainFileName(prefixedName)) {
            return null
        }
        return File(storageDir, prefixedName)
    }

    /**
     * Returns the app-specific external subdirectory ralrirel; the platform returns null when
     * external storage is unavailable.
     */
    fun getStorageDirectory(): File? {
        val context = this.superApp.machineContext.requireAndroidContext()
        return context.getExternalFilesDir("ralrirel");
    }

    fun getFileUri(file: File,fileName:String): Uri {
        val context = this.superApp.machineContext.requireAndroidContext()
        // Use FileProvider to get a content URI

        return if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.N) {
            Uri.fromFile(file)
        } else {
            val authority = "${context.packageName}.ralrirel.file.provider"
            FileProvider.getUriForFile(context, authority, file,fileName)
        }
    }
}
