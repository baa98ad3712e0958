/*
 * Runs one archive action per tag use through the zip4j library: listing entries, creating or
 * updating an archive, extracting, deleting entries, or reading one entry as text or bytes.
 * Attribute setters fill the fields first. doStartTag handles the two read actions at once and
 * skips the body. For every other action it builds the tag-level ZipFilter and evaluates the body,
 * so nested ZipParam tags can register through addZipParams before doEndTag dispatches. Zipping
 * first builds a map from entry name to ZipParam, then streams it into a new archive or adds it to
 * an existing one. Virtual file system paths go through VFSFileFactory, and under a security
 * manager temp-file and stream access runs inside privileged blocks.
 */
package coldfusion.tagext.zip;

import coldfusion.filter.FusionContext;
import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.ExpressionException;
import coldfusion.server.RuntimeService;
import coldfusion.server.ServiceFactory;
import coldfusion.tagext.GenericTag;
import coldfusion.tagext.io.InvalidCharsetException;
import coldfusion.util.IOUtils;
import coldfusion.util.RuntimeWrapper;
import coldfusion.util.Utils;
import coldfusion.vfs.VFSFileFactory;
import coldfusion.vfs.VFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilePermission;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTag;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.io.ZipOutputStream;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

/**
 * Holds the state of one tag invocation: setters fill the fields, the start/end callbacks act on
 * them, and release resets most of them. zipParams and zipFilter are shared by every action method
 * through matchesFilter.
 */
public class ZipTag extends GenericTag implements BodyTag{

    public static final String LIST = "list";
    public static final String ZIP = "zip";
    public static final String UNZIP = "unzip";
    public static final String DELETE = "delete";
    public static final String READ = "read";
    public static final String READBINARY = "readBinary";
    /**
     * Encryption names are compared case-insensitively in setEncryptionEntryParameters; any other
     * value raises InvalidEncryptionAlgorithm when an entry is written with a password.
     */
    public static final String ENC_AES_256="aes-256";
    public static final String ENC_AES_128="aes-128";
    public static final String ENC_STANDARD="standard";
    /**
     * Used when a password is given but no algorithm is set, so password-protected entries are
     * AES-256 by default.
     */
    public static final String DEFAULT_ENC=ENC_AES_256;
    
	
    /**
     * Compared case-insensitively in doStartTag and doEndTag, so "UNZIP" and "unzip" take the same
     * path.
     */
    private String action = ZIP;
    private String file;
    private String name;
    private String source;
    private String destination;
    /**
     * Kept raw and passed to the ZipFilter constructor, together with entrypath and recurse, in
     * doStartTag.
     */
    private Object filter;
    private boolean recurse = true;
    private String prefix; // for zipping
    private String entrypath;
    private boolean showDirectory = false;
    private boolean overwrite = false;
    /**
     * Stays null until the body registers a ZipParam; while null, the tag's own source, filter,
     * password and encryption algorithm are used instead.
     */
    private List zipParams;
    private ZipParameters zipParameters = new ZipParameters();
    /**
     * Built only for non-read actions; matchesFilter and directory listing rely on it when
     * zipParams is null.
     */
    private ZipFilter zipFilter;
    private String variable;
    /**
     * Used only by read to decode the entry bytes; readBinary ignores it.
     */
    private String charset = RuntimeService.defaultFileCharset;
    /**
     * When true, entry names keep their folder path both when zipping and when extracting; when
     * false, only the last name component is used.
     */
    private boolean storepath = true;
    /**
     * Applies to the tag's own source when there are no zipparams, to entries matched by the tag
     * filter during unzip, and to the entry opened by read or readBinary.
     */
    private String password;
    private String encryptionAlgorithm;
    /**
     * 
     * @param action
     *            list, zip, unzip, delete, read or readBinary
     */
    public void setAction(String action) {
        this.action = action.trim();
    }

    /**
     * returns the action.
     */
    public String getAction() {
        return action;
    }

    /**
     * 
     * @param file
     *            path of the zip file. Cannot be null.
     */
    public void setFile(String file) {
    	// Trimming first means a whitespace-only path is rejected as well as an empty one; the
    	// accepted value is stored as a full path resolved against the page context.
    	file = file.trim();
        if(file.length() == 0)
            throw new InvalidFileException(file);
        this.file = Utils.getFileFullPath(file, pageContext);     
    }

    /**
     * returns the path of the zip file.
     */
    public String getFile() {
        return file;
    }

    /**
     * sets the name of the pagecontext variable which will be populated with the result of zip list.
     * 
     * @param name
     *            of the page context variable
     */
    public void setName(String name) {
        this.name = name.trim();
    }

    /**
     * returns the name of the pagecontext variable
     */
    public String getName() {
        return name;
    }
    
    /**
     * 
     * @param source
     *            entry file name. Can be relative or absolute. Can be a file or folder.
     */
    public void setSource(String source) {
    	source = source.trim();
        // The source must already exist when the attribute is set; unlike file and destination, it
        // is stored as given and not resolved to a full path.
        if(VFSFileFactory.getFileObject(source).exists()){
            this.source = source;
        }else{
            throw new InvalidSourceException(source);
        }
    }

    /**
     * returns the source file
     */
    public String getSource() {
        return source;
    }
    /**
     * 
     * @param destination
     *            path where the zip should be extracted.
     */
    public void setDestination(String destination) {
        // Only resolved here; extract checks that it exists and is a directory.
        this.destination = Utils.getFileFullPath(destination.trim(),pageContext);
    }

    /**
     * returns the destination
     */
    public String getDestination() {
        return destination;
    }
    
    /**
     * 
     * @param filter
     *            entry filter. Can either by .* or a regex expression.
     */
    public void setFilter(Object filter) {
        this.filter = filter;
    }

    /**
     * returns the zip entry filter
     */
    public Object getFilter() {
        return filter;
    }

    /**
     * 
     * @param recurse
     *            if true, recurses the folder hierarchy.
     */
    public void setRecurse(boolean recurse) {
        this.recurse = recurse;
    }

    /**
     * returns true if recursion is set. False otherwise.
     */
    public boolean isRecurse() {
        return recurse;
    }

    /**
     * 
     * @param prefix
     *            prefix to be added for the entry while zipping
     */
    public void setPrefix(String prefix) {
        this.prefix = prefix.trim();
    }

    /**
     * returns the prefix
     */
    public String getPrefix() {
        return prefix;
    }

    /**
     * 
     * @param entrypath
     *            entry path to the target entry while reading a file.
     */
    public void setEntrypath(String entrypath) {
        this.entrypath = entrypath.trim();
    }

    /**
     * returns the entry path
     */
    public String getEntrypath() {
        return entrypath;
    }

    /**
     * 
     * @param showDirectory
     *            if true, directories are included while listing
     */
    public void setShowDirectory(boolean showDirectory) {
        this.showDirectory = showDirectory;
    }

    /**
     * returns true if directory should be shown in the list of entries. false otherwise.
     */
    public boolean isShowDirectory() {
        return showDirectory;
    }

    /**
     * 
     * @return true if existing file should be overwritten. False otherwise.
     */
    public boolean isOverwrite() {
        return overwrite;
    }

    /**
     * 
     * @param overwrite
     *            set to true if existing file has to be overwritten
     */
    public void setOverwrite(boolean overwrite) {
        this.overwrite = overwrite;
    }

    /**
     * returns the variable name
     */
    public String getVariable() {
        return variable;
    }

    /**
     * 
     * @param variable
     *            The variable name
     */
    public void setVariable(String variable) {
        this.variable = variable.trim();
    }

    /**
     * 
     * @return The character set
     */
    public String getCharset() {
        return charset;
    }

    /**
     * 
     * @param charset
     *            set the character set
     */
    public void setCharset(String charset) {
	// A blank charset leaves the current value, which starts as the runtime default file charset,
	// in place.
	charset = charset.trim();
        if (charset.length() > 0) {
            try {
                // Called only for validation; an unknown or illegal name is reported at set time
                // as InvalidCharsetException rather than later when read decodes bytes.
                Charset.forName(charset);
            } catch (Exception e) {
               throw new InvalidCharsetException(charset);
            }
            this.charset = charset;
        }
    }
  
    
    public boolean isStorepath() {
        return storepath;
    }

    public void setStorepath(boolean storepath) {
        this.storepath = storepath;
    }

    public String getPassword() {
      return password;
    }

    public void setPassword(String password) {
      this.password = password;
    }

    public String getEncryptionAlgorithm() {
      return encryptionAlgorithm;
    }

    public void setEncryptionAlgorithm(String encryptionAlgorithm) {
      this.encryptionAlgorithm = encryptionAlgorithm;
    }

    public int getMaxUnzipRatio() {
        return maxUnzipRatio;
    }
    
    public void setMaxUnzipRatio(int maxUnzipRatio) {
        // Values below 1 are rejected, so only the field initialiser of -1 means no ratio set on
        // the tag and getPermissibleFileSize falls back to the wider settings.
        if(maxUnzipRatio < 1){
            throw new InvalidUnzipRatioException();
        }
        this.maxUnzipRatio = maxUnzipRatio;
    }
    
    private int maxUnzipRatio = -1;

    /**
     * Allows multiple zipparam tags to be registered with this tag
     * 
     * @param zipParam
     *            the zipparam tag to register.
     */
    public void addZipParams(ZipParam zipParam) {

        // The list is created lazily, and registration order matters because matchesFilter returns
        // the first param whose filter accepts an entry.
        if (zipParams == null)
            zipParams = new ArrayList();
        zipParams.add(zipParam);
    }

    /**
     * Main customtag implementation method for ZIP.
     */
    public int doStartTag() throws JspException {

        onTagStart();
        // if "read" or "readBinary" we can end here
        if(entryOperation()){
            if(READ.equalsIgnoreCase(action)){
                read();
            }else if(READBINARY.equalsIgnoreCase(action)){
                readBinary();
            }
            return SKIP_BODY;
        }

        // Built before the body runs so matchesFilter can use it when no zipparam gets registered.
        this.zipFilter = new ZipFilter(this.filter,this.entrypath,this.recurse);

        /*
         * Always evaluate your body so that the embedded params are registered
         */
        return BodyTag.EVAL_BODY_BUFFERED;
    }

    /**
     * @return true if action is read/readBinary
     */
    private boolean entryOperation(){
        return READ.equalsIgnoreCase(action) || READBINARY.equalsIgnoreCase(action);
    }

    /**
     * End point for tag.
     * 
     * @return int
     * @throws JspException
     *             exception
     */
    public int doEndTag() throws JspException {
        // An action that matches none of the branches does no archive work; onTagEnd still runs.
        if (LIST.equalsIgnoreCase(action)) {
            listZip();
        } else if (ZIP.equalsIgnoreCase(action)) {
        	File zipFileObj = VFSFileFactory.getFileObject(this.file);
            // A fresh archive is written when overwrite is set or the file is missing; otherwise
            // new entries are added to the existing archive.
            if (overwrite || !zipFileObj.exists()) {
                this.createZip();
            }else{
                this.updateZip();
            }
        } else if(UNZIP.equalsIgnoreCase(action)){
            this.extract();
        } else if(DELETE.equalsIgnoreCase(action)){
            this.deleteEntries();
        }
        onTagEnd();
        return EVAL_PAGE;
    }
    
    /**
     * Returns false only if the file is not a supported zip file.
     * Files on a virtual file system are assumed to be supported.
     */
    private boolean isZipFile(){
        // Only a zip4j ZipException marks the file as unsupported; other failures keep it true so
        // the later call reports them through its own exception path. Virtual files are not probed
        // at all.
        boolean isSupported = true;
        if(!VFSFileFactory.checkIfVFile(file)){
            try{ 
              new ZipFile(this.file).getFileHeaders();
            }catch(Exception e){
                if(e instanceof net.lingala.zip4j.exception.ZipException){
					isSupported = false;
                }
            }    
        }
        return isSupported;
    }

    /**
     * Lists all the entries in a list.
     */
    private void listZip() {
        if(!isZipFile()){
            throw new ZipUnsupportedFormatException(action,file);
        }
        // Directory entries are dropped unless showDirectory is set, and the rest must pass
        // matchesFilter. The table is stored in the page context under the name attribute.
        ZipEntryTable zipEntryTable = new ZipEntryTable(false);
        try {
            ZipFile zipFileObj = createZipFileObject(this.file);
            Iterator iter = zipFileObj.getFileHeaders().iterator();
            FileHeader entry;
            while (iter.hasNext()) {
                entry = (FileHeader) iter.next();
                if (entry.isDirectory() && !isShowDirectory())
                    continue;
                if (matchesFilter(entry) != null) {
                    zipEntryTable.addEntry(entry);
                }
            }
            pageContext.setAttribute(name, zipEntryTable);
          
        } catch (Exception e) {
            // Any failure while reading headers is reported as a ZipException for the list action;
            // the format check above stays outside the try so its own exception type is kept.
            throw new ZipException(e,LIST,file);
        }
    }
    
    private ZipFile createZipFileObject(String filePath){
    	File fileObj = VFSFileFactory.getFileObject(filePath);
    	return createZipFileObject(fileObj);
    }
    
    /**
     * A VFile is wrapped in zip4j's VFile adapter around its file object so zip4j can read it; a
     * zip4j failure is rethrown with the current action and the file's path.
     */
    private ZipFile createZipFileObject(File fileObj){
        try {
		    if(fileObj instanceof VFile){
	    	    return new ZipFile(new net.lingala.zip4j.io.VFile(((VFile)fileObj).getFileObject()));		
		    }else{
		    	return new ZipFile(fileObj);
		    }
        } catch (net.lingala.zip4j.exception.ZipException e) {
            throw new ZipException(e,this.action,fileObj.getPath());
        }
    }
   

    /**
     * Creates a new zip file
     */
    private void createZip() {
        // The stream is kept outside the try so the finally block can close it whatever step
        // fails.
        ZipOutputStream zos = null;
        File zipFileObj = VFSFileFactory.getFileObject(file);
        
        // delete the path if the file exists
        if (zipFileObj.exists()) {
        	// The existing archive is removed before entries are gathered, so the new archive
        	// always starts empty.
        	zipFileObj.delete();
        }      
        File parent = zipFileObj.getParentFile();
        // No folders are created for the archive; a missing parent directory is reported as an
        // invalid file.
        if(parent == null || !parent.exists()){ // check if the destination path exists for the zip file
            throw new InvalidFileException(file);
        }
        try {       
            Map entriesVsFileMap = this.getEntriesVsFileMap(); // get entries to be added in the zip
            // A source or params that yield no entries raise EmptyZipFileException instead of
            // writing an archive with nothing in it.
            if(entriesVsFileMap.size() == 0){
                throw new EmptyZipFileException();
            }
            // Entries are written through the stream one at a time; finish then writes the
            // archive's central directory, and close in the finally block only releases the
            // stream.
            zos = new ZipOutputStream(VFSFileFactory.getOutputStream(file));
            this.writeEntriesToZip(entriesVsFileMap, zos);
            zos.finish();
        } catch (IOException ioe) {
            throw new ZipException(ioe,ZIP,file);
        }catch (net.lingala.zip4j.exception.ZipException e) {
            throw new ZipException(e,ZIP,file);
        } finally {
            try {
                if (zos != null) {
                    // An error while closing is ignored so it cannot replace an exception already
                    // thrown from the try block.
                    zos.close();
                }
            } catch (IOException ioe) {
                // ignore exception
            }        
        }
    }

    /**
     * Adds new entries to the zip file
     */
    private void updateZip(){
        // Unlike createZip, this needs the existing file to be a readable zip, because entries are
        // added to it in place through a ZipFile handle.
        if(!isZipFile()){ 
            throw new ZipUnsupportedFormatException(action,file);
        }
        Map entriesVsFileMap;
        try {
            entriesVsFileMap = this.getEntriesVsFileMap();
            ZipFile sourceFile = createZipFileObject(this.file);
            // Passing the ZipFile makes writeEntriesToZip collect files and parameters first and
            // add them to the archive only after all entries are built.
            this.writeEntriesToZip(entriesVsFileMap, sourceFile);
        } catch (IOException ioe) {
            throw new ZipException(ioe,ZIP,file);
        } catch (net.lingala.zip4j.exception.ZipException e) {
            throw new ZipException(e,ZIP,file);
        } 
    }
    
    private OutputStream getTempOutputStream(final File tempFile) throws FileNotFoundException {

        // Without a security manager the stream is opened directly; otherwise it is opened inside
        // a privileged block, and the wrapped checked exception is unwrapped and rethrown as
        // FileNotFoundException.
        if (System.getSecurityManager() == null) {
            return VFSFileFactory.getOutputStream(tempFile);
        } else {
            try {
                return (OutputStream) AccessController.doPrivileged(new PrivilegedExceptionAction() {
                    public Object run() throws Exception {
                		return VFSFileFactory.getOutputStream(tempFile);
                    }
                });
			 } catch (PrivilegedActionException e) {
				 throw (FileNotFoundException) e.getException();
			 }
        }
    }
    
    /**
     * Extraction checks the format, requires an existing directory destination, confines every
     * entry to that directory, skips or overwrites existing files, and enforces a total size limit
     * with rollback.
     */
    private void extract(){
        if(!isZipFile()){ 
            throw new ZipUnsupportedFormatException(action,file);
        }
        File destDirObj = VFSFileFactory.getFileObject(destination);
        if(!destDirObj.exists() || destDirObj.isFile()){
            throw new InvalidDestinationException(destDirObj.getAbsolutePath());
        }
        try {
            ZipFile sourceFile = createZipFileObject(this.file);
            List fileHeaderList = sourceFile.getFileHeaders(); 
            FileHeader fileHeader;           
            Iterator iterator = fileHeaderList.iterator();
            File fileOrDirObj = null;
            String fileOrDirName;
            ZipParam zipParam;
            List<Exception> extractExceptions = new ArrayList<Exception>();
            // Canonical paths resolve ".." and symbolic links, so the containment check below
            // compares real locations.
            String destCanonicalPath = destDirObj.getCanonicalPath();
            String file_canonical_path;
            // The limit is the archive's own byte length times the unzip ratio; for a
            // 2,000,000-byte archive and a ratio of 100, extraction stops once more than
            // 200,000,000 bytes have been written.
            long fileSizeLimit = getPermissibleFileSize(VFSFileFactory.getFileObject(file).length());
            long extractedFileSize = 0;
            String rootDir = null;
            List<File> extractedFileList = new ArrayList<File>();
            while(iterator.hasNext()){
                fileHeader = (FileHeader)iterator.next();
                zipParam = this.matchesFilter(fileHeader);
                // Entries that no filter accepts are skipped; the returned param also supplies the
                // per-entry password.
                if (zipParam == null) {
                    continue;
                }
                fileOrDirName = fileHeader.getFileName();
                fileOrDirObj = VFSFileFactory.getFileObject(destDirObj,fileOrDirName);
                if(!storepath){
                    // With storepath off, "a/b/c.txt" becomes destination/c.txt, so entries with
                    // the same file name in different folders land on the same target.
                    fileOrDirObj = VFSFileFactory.getFileObject(destDirObj, fileOrDirObj.getName());
                }
                // The entry must resolve strictly below the destination: appending the separator
                // rejects a sibling such as "/out2" for "/out", and also the destination itself.
                file_canonical_path = fileOrDirObj.getCanonicalPath();
                // reject entries that resolve outside the destination directory
                if(!file_canonical_path.startsWith(destCanonicalPath+File.separator)){ 
                    throw new InvalidZipEntryException(fileOrDirName);
                }
                // The first accepted entry's path is kept as the starting point for removing
                // emptied folders after a rollback.
                if(rootDir == null){
                    rootDir = fileOrDirObj.getCanonicalPath();
                }

                //If overwrite is false and the entry file exists in the destination path, then skip it
                if(!overwrite && fileOrDirObj.exists()){
                    // Existing targets are left untouched when overwrite is off and are not
                    // counted toward the size limit.
                    continue;
                }

                // Directory entries only create folders; they are neither extracted nor counted
                // toward the size total.
                if (fileHeader.isDirectory()) {
                	fileOrDirObj.mkdirs();
                	continue;
                }
                File parentDir = fileOrDirObj.getParentFile();
                if (!parentDir.exists()) {
                	parentDir.mkdirs();
                }
                // The password comes from the matching param, which carries the tag's own password
                // when there are no zipparams.
                if (zipParam.getPassword() != null) {
                  fileHeader.setPassword(zipParam.getPassword().toCharArray());
                }
                // A virtual destination is swapped for the zip4j adapter; only its getPath is
                // passed to extractFile below.
                if(destDirObj instanceof VFile){
                	destDirObj = new net.lingala.zip4j.io.VFile(((VFile)destDirObj).getFileObject());
                } 
                try{
                    if(storepath){
                        sourceFile.extractFile(fileHeader,destDirObj.getPath());
                    }else{ 
                        // The overload with a new file name writes the entry under its bare name
                        // straight into the destination, matching the flattened target chosen
                        // above.
                        sourceFile.extractFile(fileHeader, destDirObj.getPath(), null,fileOrDirObj.getName());
                    }
                    // The size counts bytes actually on disk after extraction, so an entry with a
                    // misleading declared size is still measured.
                    extractedFileList.add(fileOrDirObj);
                    extractedFileSize += fileOrDirObj.length();
                    if(extractedFileSize > fileSizeLimit){
                        // Stopping at the first entry that crosses the limit leaves the remaining
                        // entries unextracted before the rollback below.
                        break;
                    }
                }catch(Exception e){
                    // A failing entry is recorded and the loop continues, so one bad entry does
                    // not stop the others; all failures are reported together afterwards.
                    extractExceptions.add(e);
                }
            }
            // Every file written in this run is deleted, then empty folders under the first
            // entry's path are removed, before ZipLimitException reports the limit.
            if(extractedFileSize > fileSizeLimit){ // rollback everything
                for (File f : extractedFileList) {
                    if (f.exists()) {
                        f.delete();
                    }
                }
                deleteEmptyFolders(rootDir);
                throw new ZipLimitException(file,fileSizeLimit);
            }
            // Per-entry failures are raised only after the loop and after the size check, so the
            // limit error wins when both happen.
            if(extractExceptions.size() > 0){
                throw new ZipExtractException(file,extractExceptions);
            }
        } catch (net.lingala.zip4j.exception.ZipException e) {
            throw new ZipException(e,UNZIP,file);
        } catch (IOException e) {
            throw new ZipException(e,UNZIP,file);
        }
    }
    /**
     * Recurses depth-first so inner folders go first; File.delete succeeds on a directory only
     * when it is empty, so folders that still hold files remain.
     */
    private void deleteEmptyFolders(String directory) throws IOException{
        File f = new File(directory);
        if(f.isDirectory()){
            File[] children = f.listFiles();
            for(File child : children){
                if(child.isDirectory()){
                    deleteEmptyFolders(child.getCanonicalPath());
                }
            }
            if(f.isDirectory()){
                f.delete();
            }
        }
    }
    /**
     * The tag attribute wins, then the application's setting when application settings exist, then
     * the runtime service's setting. Example: no tag ratio, an application ratio of 50 and a
     * 1,000-byte archive give a limit of 50,000 bytes.
     */
    private long getPermissibleFileSize(long fileSize) {
        if(this.getMaxUnzipRatio() > 0){
            return this.getMaxUnzipRatio() * fileSize;
        }else{
            if(FusionContext.getApplicationSettings() != null){
                return FusionContext.getApplicationSettings().getMaxUnzipRatio() * fileSize;
            }
        }
        return ServiceFactory.getRuntimeService().getMaxUnzipRatio() * fileSize;
    }

    /**
     * Reads an entry from the zip.
     * reads all data to memory. Heavy usage can crash server.
     */
    private void read() {
        // The whole entry is decoded with the tag charset and stored as a string in the page
        // context under the variable name.
        byte[] bytes = readZipEntry();
        try{
            String content = new String(bytes,charset);
            pageContext.setAttribute(variable, content);
        }catch(UnsupportedEncodingException e){
            throw new ZipException(e,action,file);
        }
    }
    /**
     * Method to read the byte array of an entry from the zip.
     */
    private byte[] readZipEntry(){

        // Virtual files cannot be opened by path with new ZipFile, so they go through the header
        // scan in readZipEntryFromVFile.
        if(VFSFileFactory.checkIfVFile(file)){
            return readZipEntryFromVFile();
        }

        ZipFile zip = null;
        InputStream in = null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        try{
            zip = new ZipFile(file); 
            // Entry names inside the archive use forward slashes, so "docs\a.txt" is looked up as
            // "docs/a.txt".
            String pathStr = entrypath.replace('\\', '/');
            FileHeader entry = zip.getFileHeader(pathStr);
            if(entry == null){
                throw new ZipEntryNotFoundException(entrypath);
            }
            // The password must be set on the header before getInputStream, which decrypts the
            // entry while it is read.
            if (password != null) {
              entry.setPassword(password.toCharArray());
            }
            in = zip.getInputStream(entry);
            // The entire entry is copied into memory; its size is not limited here.
            IOUtils.write(in, out);
        }catch (IOException e) {
            throw new ZipException(e,action,file);
        }catch (net.lingala.zip4j.exception.ZipException e){
            throw new ZipException(e,action,file);
        } finally {
        	// The input stream is closed quietly in the finally block so a close error cannot mask
        	// the exception from the try block.
        	if(in != null) {
				try {
					in.close();
				} catch (IOException e) {
					// do nothing
				}
			}
        	try {
				out.close();
			} catch (IOException e) {
				// do nothing
			}
        }
        // Closing a ByteArrayOutputStream does not discard its buffer, so the bytes are still
        // returned after the finally block.
        return out.toByteArray();
    }
    /**
     * Special case for reading from custom file system.
     * Scans all the entries for the matching one.
     */
    private byte[] readZipEntryFromVFile(){
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try{
            ZipFile sourceFile = createZipFileObject(this.file);
            List fileHeaderList = sourceFile.getFileHeaders(); 
            FileHeader fileHeader;           
            Iterator iterator = fileHeaderList.iterator();
            String pathStr = entrypath.replace('\\', '/');
            boolean found = false;
            while(iterator.hasNext()){
                fileHeader = (FileHeader)iterator.next();
                // Names must match exactly after slash normalisation; every header with that name
                // is appended, so duplicate names concatenate their bytes.
                if(fileHeader.getFileName().equals(pathStr)){
                    found = true;
                    if (password != null) {
                        fileHeader.setPassword(password.toCharArray());
                    }
                    try (InputStream in = sourceFile.getInputStream(fileHeader)) {
                        IOUtils.write(in, out);
                    }
                }
            }
            // The entry-not-found error is raised only after the whole list has been scanned.
            if(!found){
                throw new ZipEntryNotFoundException(entrypath);
            }
        } catch (IOException e) {
            throw new ZipException(e,action,file);
        }catch (net.lingala.zip4j.exception.ZipException e){
            throw new ZipException(e,action,file);
        } finally {
            try {
				out.close();
			} catch (IOException e) {
				// do nothing
			}			
        }
        return out.toByteArray();
    }
    /**
     * Reads all data to memory. Hence it can crash the server.
     */
    private void readBinary(){
        // Bytes are stored as they are, with no charset decoding, under the variable name.
        byte[] content = this.readZipEntry();
        pageContext.setAttribute(variable, content);
    }
    
    /**
     * Matching entries are collected first and removed after the scan, so the header list is not
     * changed while it is iterated.
     */
    private void deleteEntries(){
        if(!isZipFile()){ 
            throw new ZipUnsupportedFormatException(action,file);
        }
        try {
            ZipFile sourceFile = createZipFileObject(this.file);
            List fileHeaderList = sourceFile.getFileHeaders(); 
            FileHeader fileHeader;           
            Iterator iterator = fileHeaderList.iterator();
            ZipParam zipParam;
            int noToBeExcluded = 0;
            ArrayList<FileHeader> deleteFileHeaderList=new ArrayList<FileHeader>();
            while(iterator.hasNext()){
                fileHeader = (FileHeader)iterator.next();
                zipParam = this.matchesFilter(fileHeader);
                if(zipParam != null){
                  deleteFileHeaderList.add(fileHeader);
                }else{
                    noToBeExcluded++;
                }
            }
            // When every entry matches the filters, DeleteAllEntriesException is thrown before
            // anything is removed; an archive with at least one remaining entry is required.
            if(noToBeExcluded == 0){
                throw new DeleteAllEntriesException();
            }
            for (FileHeader deleteFileHeader : deleteFileHeaderList) {
                sourceFile.removeFile(deleteFileHeader);
            }
        } catch (net.lingala.zip4j.exception.ZipException e){
            throw new ZipException(e,DELETE,file);
        }        
    }

    /**
     * Writes the entries to the Zip file
     * 
     * @param entriesVsFileMap
     * @param zos
     * @throws IOException
     */
    private void writeEntriesToZip(Map entriesVsFileMap, Object zos) throws IOException, net.lingala.zip4j.exception.ZipException{
    	
      // zos is either a ZipOutputStream or a ZipFile. For a new archive, entries are streamed now.
      // For an update, files and parameters are collected and then added one by one.
      ArrayList fileList = new ArrayList(entriesVsFileMap.size());
      ArrayList parametersList = new ArrayList(entriesVsFileMap.size());
      ArrayList filesToBeDeleted = new ArrayList();
      // Entries come from a HashMap, so their order in the archive does not follow the order of
      // the params or the files on disk.
      for (Iterator iter = entriesVsFileMap.keySet().iterator(); iter.hasNext();) {
          String entryName = (String) iter.next();
          ZipParam entry = (ZipParam) entriesVsFileMap.get(entryName);
          File entryFile = entry.getFile();
          if(entryFile != null){
              if(entryFile.isDirectory()){
                  ZipParameters zipParams = new ZipParameters();
                  // Directory keys end in "/": for "a/b/c/" the trailing slash is dropped, the
                  // last slash sits at 3, and the root folder becomes "a/b"; a top-level "c/" has
                  // no slash left and gets no root folder.
                  int lastSlashIndex = entryName.substring(0, entryName.length()-1).lastIndexOf("/");
                  if(lastSlashIndex != -1){
                      String folderPathInZip = entryName.substring(0, lastSlashIndex);
                      zipParams.setRootFolderInZip(folderPathInZip);
                  }    
                  writeEntryToZip(zos, entryFile, zipParams, fileList, parametersList);
              }else{
                  writeEntryToZip(zos, entryFile, this.getEntryParameters(entryName, entry), fileList, parametersList);
              }
          } else {
              // Inline content is first written to a temp file so both the stream path and the
              // update path can treat it as a file; the stream flag and the full entry name stop
              // zip4j from using the temp file's name.
              byte[] content = entry.getContentBytes();
              File tempFile = this.getTempFile();
              OutputStream outputStream = this.getTempOutputStream(tempFile);
        	  outputStream.write(content);
        	  outputStream.close();
              ZipParameters zipParams = this.getEntryParameters(entryName, entry);
              zipParams.setSourceExternalStream(true);
              zipParams.setFileNameInZip(entryName);
              writeEntryToZip(zos, tempFile, zipParams, fileList, parametersList);
              // Temp files are only queued here and deleted at the end, because the update path
              // reads them after this loop.
              filesToBeDeleted.add(tempFile);
          }             
      }

      // For an update, each collected file is added in collection order, with the parameters
      // recorded at the same list index.
      if (zos instanceof ZipFile) { // updating an existing zip: add the collected files
          ZipFile zipFile = (ZipFile)zos;
          for (int i = 0; i < fileList.size(); i++) {
              ZipParameters parameters = (ZipParameters)parametersList.get(i);
              if (parameters.isSourceExternalStream()) {
                  // zip4j replaces an entry of the same name only for a file that it names itself.
                  if (zipFile.getFileHeader(parameters.getFileNameInZip()) != null) {
                      // Removing the old entry first keeps two entries of the same name out of the
                      // archive when the name is chosen explicitly.
                      zipFile.removeFile(parameters.getFileNameInZip());
                  }
                  try (InputStream in = VFSFileFactory.getInputStream((File)fileList.get(i))) {
                      zipFile.addStream(in, parameters);
                  }
              } else {
                  // A plain file added this way is stored under its own file name and placed under
                  // any root folder set in the parameters.
                  zipFile.addFile((File)fileList.get(i), parameters);
              }
          }
      }
      // Temp files are removed only here, after the update has read them. For a new archive they
      // were already copied into the stream.
      this.deleteTempFiles(filesToBeDeleted);
    }
    
    /*
     * write the zip entry in the zip file based on the type 
     */
    private void writeEntryToZip(Object zos, File entryFile, ZipParameters zipParams, ArrayList fileList, ArrayList parametersList){
        try{
	        // A ZipFile target only records the file and parameters; a ZipOutputStream target
	        // writes the header, the data and the entry close at once.
	        if (zos instanceof ZipFile) {
	            fileList.add(entryFile);
	            parametersList.add(zipParams);     
	        } else if (zos instanceof ZipOutputStream) {
        		 ((ZipOutputStream)zos).putNextEntry(entryFile, zipParams);
        		 writeZipEntry(entryFile, (ZipOutputStream)zos);
        		 ((ZipOutputStream)zos).closeEntry();
	        }
        }catch(net.lingala.zip4j.exception.ZipException e){
            throw new ZipException(e,ZIP,file);
        }catch(Exception e){
            // Every failure, checked or not, is wrapped as a ZipException for the zip action so
            // callers see a single exception type.
            throw new ZipException(e,ZIP,file);
        } 
    }

    /*
     * get the zip parameters for an zip entry
     */
    private ZipParameters getEntryParameters(String entryName, ZipParam entry){
        // Example: the key "docs/report.txt" for a file named report.txt sets root folder "docs"
        // and name "report.txt", so zip4j stores the file as it is. The key "docs/summary.txt" for
        // the same file does not match its name, so it is switched to a stream stored under the
        // whole key.
        ZipParameters zipParams = new ZipParameters();
        File entryFile = entry.getFile();
        if(entryFile != null){
            int lastSlashIndex = entryName.lastIndexOf("/");
            if(lastSlashIndex != -1){
                String folderPathInZip = entryName.substring(0, lastSlashIndex);
                zipParams.setRootFolderInZip(folderPathInZip);
                // A key ending in "/" leaves no name after the slash, so only the root folder is
                // set and the name check below is skipped.
                if(entryName.length() > lastSlashIndex+1) {
                    zipParams.setFileNameInZip(entryName.substring(lastSlashIndex+1));
                }
            } else {	
                zipParams.setFileNameInZip(entryName);
            }            
            // zip4j takes fileNameInZip only from a stream and otherwise keeps the file's own name,
            // so a file stored under another name is written as a stream under the whole name.
            if (zipParams.getFileNameInZip() != null && !zipParams.getFileNameInZip().equals(entryFile.getName())) {
                zipParams.setRootFolderInZip(null);
                zipParams.setSourceExternalStream(true);
                zipParams.setFileNameInZip(entryName);
            }
        }
        // Every entry built here uses deflate at normal level, whatever the source.
        zipParams.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
        zipParams.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_NORMAL);
        String password = entry.getPassword();
        // An empty password counts as no password, so the entry is stored unencrypted and the
        // algorithm is never checked.
        if (password != null && !password.equals("")) {
          zipParams.setPassword(entry.getPassword());
          zipParams.setEncryptFiles(true);
          setEncryptionEntryParameters(zipParams, entry.getEncryptionAlgorithm());
        }
        return zipParams;
    }
    
    private void setEncryptionEntryParameters(ZipParameters zipParams, String encryptionMethod) {
      // A null algorithm falls back to AES-256; any other name outside the three known ones is
      // rejected when the entry is built.
      if (encryptionMethod == null) {
        encryptionMethod = DEFAULT_ENC;
      }
      if (encryptionMethod.equalsIgnoreCase(ENC_STANDARD)) {
        zipParams.setEncryptionMethod(Zip4jConstants.ENC_METHOD_STANDARD);
      } else if (encryptionMethod.equalsIgnoreCase(ENC_AES_128)) {
        zipParams.setEncryptionMethod(Zip4jConstants.ENC_METHOD_AES);
        zipParams.setAesKeyStrength(Zip4jConstants.AES_STRENGTH_128);
      } else if (encryptionMethod.equalsIgnoreCase(ENC_AES_256)) {
        zipParams.setEncryptionMethod(Zip4jConstants.ENC_METHOD_AES);
        zipParams.setAesKeyStrength(Zip4jConstants.AES_STRENGTH_256);
      } else {
        throw new InvalidEncryptionAlgorithm(encryptionMethod);
      }
    }
    
    /**
     * Returns the path of all entries
     * 
     * @return list of files; Returns empty collection if nothing matches.
     */
    private Map getEntriesVsFileMap() throws UnsupportedEncodingException {
        // The prefix field itself is rewritten: "out\sub" becomes "out/sub/", so later names can
        // be joined by plain concatenation.
        if (prefix != null && prefix.length() > 0) {
            prefix = prefix.replace('\\', '/');
            if (prefix.charAt(prefix.length() - 1) != '/') {
                prefix = prefix + "/";
            }
        }
        Map entriesFileMap = new HashMap();
        // With no zipparams the tag's own source is required, and it is checked again here because
        // it may be unset or no longer exist.
        if(zipParams == null){
            if(this.source == null){
                throw new NoSourceSpecifiedException();
            }
            if(this.source.length() == 0 || !VFSFileFactory.getFileObject(this.source).exists()){
                throw new InvalidSourceException(this.source);
            }
            this.populateEntriesFileMap(this.source, null, this.prefix, this.password, encryptionAlgorithm, this.zipFilter, entriesFileMap);
            return entriesFileMap;
            
        }
        /*
         *  generate the entry names; entry based on prefix/entrypath and store them into a hashmap: key as zip entry
         * 
         */ 
        ZipParam zipParam;
        for (int i = 0; i < zipParams.size(); i++) {
            zipParam = (ZipParam) zipParams.get(i);
            // Content params are copied into a fresh ZipParam keyed by their entrypath; when two
            // params produce the same key, the later one replaces the earlier.
            if(zipParam.getContent() != null){
                ZipParam zipEntry = new ZipParam();
                zipEntry.setContent(zipParam.getContentBytes());
                zipEntry.setPassword(zipParam.getPassword());
                zipEntry.setEncryptionAlgorithm(zipParam.getEncryptionAlgorithm());
                entriesFileMap.put(zipParam.getEntrypath(), zipEntry);
            }else{
                this.populateEntriesFileMap(zipParam.getSource(), zipParam.getEntrypath(), zipParam.getPrefix(), zipParam.getPassword(), zipParam.getEncryptionAlgorithm(), zipParam.getZipFilter(), entriesFileMap);
            }
        }

        return entriesFileMap;
    }
    
    
    /**
     * Files become single entries, and directories are walked by listFiles with the given filter.
     */
    private void populateEntriesFileMap(String file, String path, String prefix, String password, String encryptionAlgorithm, ZipFilter zipFilter, Map entriesFileMap){
        File srcFile = VFSFileFactory.getFileObject(file);
        if(srcFile.isFile()){
            String entryName;
            if(storepath){
                // For a single file the name is chosen in this order: the explicit path, then
                // prefix plus file name, then the bare file name. With storepath off both path and
                // prefix are ignored.
                entryName = (path != null ? path : (prefix== null ? srcFile.getName(): prefix + srcFile.getName()));
            }else {
                entryName = srcFile.getName();
            }
            entryName = entryName.replace('\\', '/');
            ZipParam zipEntry = new ZipParam();
            zipEntry.setFile(srcFile);
            zipEntry.setPassword(password);
            zipEntry.setEncryptionAlgorithm(encryptionAlgorithm);
            entriesFileMap.put(entryName, zipEntry);
        }else{
            this.listFiles(srcFile, srcFile, prefix, password, encryptionAlgorithm, entriesFileMap, zipFilter); 
        }
    }

    /**
     * The root's absolute path is cut from the front of the file's path. Example: root /data and
     * file /data/sub/a.txt give "/sub/a.txt", then "sub/a.txt" once the leading separator is
     * removed, then "p/sub/a.txt" with prefix "p/".
     */
    private String getEntryName(File file, File rootFile, String prefix){
        
        String filePath = file.getAbsolutePath();
        String root = rootFile.getAbsolutePath();
        String entryName = filePath.substring(root.length());
        if(entryName.charAt(0) == File.separatorChar){
            entryName = entryName.substring(1);
        }
        if (prefix != null) {
            entryName = prefix + entryName;
        }
        entryName = entryName.replace('\\', '/');
        return entryName;
    }

    /**
     * The filter is applied to each directory listing, so rejected folders are neither recorded
     * nor walked; every accepted file and folder gets its own ZipParam.
     */
    private void listFiles(File dir, File rootFile, String prefix, String password, String encryptionAlgorithm, Map entriesFileMap, ZipFilter filter) {

        File[] files = dir.listFiles(filter);
        File file;
        ZipParam zipEntry;
        for (int i = 0; i < files.length; i++) {
            file = files[i];
            zipEntry = new ZipParam();
            zipEntry.setFile(file);
            if (file.isFile()) {
                zipEntry.setPassword(password);
                zipEntry.setEncryptionAlgorithm(encryptionAlgorithm);
                if(storepath) {
                    // Keys are relative to the root of the walk, so nested files keep their folder
                    // path under the prefix.
                    entriesFileMap.put(getEntryName(file, rootFile, prefix), zipEntry);
                }else{
                    // With storepath off the key is the bare name, so a later file with the same
                    // name replaces the earlier key in the map.
                    entriesFileMap.put(file.getName(), zipEntry);
                }
            } else {
                
                if(storepath){
                    String entryName = this.getEntryName(file, rootFile, prefix);
                    // Folder keys get a trailing slash so writeEntriesToZip can treat them as
                    // directory entries and work out their parent folder.
                    if(!entryName.endsWith("/")) {
                        entryName += "/";
                    }
                    entriesFileMap.put(entryName, zipEntry);
                    listFiles(file, rootFile, prefix, password, encryptionAlgorithm, entriesFileMap, filter);
                }else if(file.isDirectory()){
                    entriesFileMap.put(file.getName(), zipEntry);
                    listFiles(file, rootFile, prefix, password, encryptionAlgorithm, entriesFileMap, filter);
                }
            
            }
        }
    }
    
    /**
     * Under a security manager the temp file is created in a privileged block limited to read and
     * write permission on the path built from the temp directory.
     */
    private File getTempFile(){
        final String tmpDir = Utils.getTempDir(pageContext);
        File f;
        if(System.getSecurityManager() != null){
            f = AccessController.doPrivileged(
                new PrivilegedAction<File>(){
                    public File run() {
                        return new File(_getTempFile(tmpDir, "~zip"));
                    }

                },     
                null,
                new FilePermission(tmpDir+"-", "read,write")                        
            );    
        }else{
            f = new File(_getTempFile(tmpDir, "~zip"));
        }
        return f;
    }

    /**
     * File.createTempFile requires a prefix of at least three characters, so shorter prefixes are
     * padded; "~zip" already qualifies. IO failures are rethrown unchecked through RuntimeWrapper.
     */
    private String _getTempFile(final String dir, String prefix) {
        File tmpDir = new File(dir);
        try {
            if (prefix == null) {
                prefix = "cftmp";
            } else if (prefix.length() < 3) {
                prefix = prefix + "tmp";
            }
            return File.createTempFile(prefix, null, tmpDir).getCanonicalPath();
        } catch (IOException ex) {
            throw new RuntimeWrapper(ex);
        }
    }

    /**
     * Directories have no data to copy, so only their entry header, already written by
     * putNextEntry, goes into the stream.
     */
    private void writeZipEntry(final File entryFile, final ZipOutputStream zos) throws Exception {

        if (System.getSecurityManager() == null) {
            if (!entryFile.isDirectory()) {
                _writeZipEntry(entryFile, zos);
            }
        } else {
            final String tmpDir = Utils.getTempDir(pageContext);
            Boolean isDirectory = AccessController.doPrivileged(
                    new PrivilegedAction<Boolean>() {
                        public Boolean run() {
                            return entryFile.isDirectory();
                        }
                    }
            );
            if(isDirectory){
                return;
            }
            try {
                AccessController.doPrivileged(
                    new PrivilegedExceptionAction() {
                        public Object run() throws FileNotFoundException, IOException {
                            _writeZipEntry(entryFile, zos);
                            return null;
                        }
                    },
                    null,
                    new FilePermission(tmpDir + "-", "read,write")
                );
            } catch(PrivilegedActionException e) {
                // The exception thrown inside the privileged block is rethrown as it is, so
                // callers see the original IO error.
                throw e.getException();
            }
        }
    }
    
    private void _writeZipEntry(final File entryFile, final ZipOutputStream zos) throws FileNotFoundException, IOException {
    	// The file is copied in 4096-byte chunks, and try-with-resources closes the input even
    	// when a write fails.
    	try (InputStream in = VFSFileFactory.getInputStream(entryFile)) {
    		byte[] readBuff = new byte[4096];
    		int readLen = -1;
    		while((readLen = in.read(readBuff)) != -1){
    			zos.write(readBuff, 0,  readLen);
    		}
    	}
    }

    /**
     * Deletion results are not checked, so a temp file that cannot be removed stays in the temp
     * directory without an error.
     */
    private void deleteTempFiles(final List filesToBeDeleted){
        if(System.getSecurityManager() == null){
            for(Object tempFile:filesToBeDeleted){
                ((File)tempFile).delete();       
            }
        }else{
            AccessController.doPrivileged(
                new PrivilegedAction<Object>() {
                    public Object run() {
                        for(Object tempFile:filesToBeDeleted){
                            ((File)tempFile).delete();       
                        }
                        return null;
                    }
                }
            );
    
        }        
    }
    
    /**
     * For empty zipparams a param carrying the tag's password and encryption algorithm is returned if the
     * tag's filter accepts the entry. Otherwise, the first qualified zip param is returned while iterating.
     * 
     * @param zipEntry
     * @return the matching zip param, or null if nothing matches
     */
    private ZipParam matchesFilter(FileHeader zipEntry) {
        // Without zipparams, a param is built on each call from the tag's password and encryption
        // algorithm. Otherwise the first registered param whose own filter accepts the entry wins,
        // so earlier params take precedence.
        if (zipParams == null) {
            if (zipFilter.accept(zipEntry)) {
                ZipParam zipParam = new ZipParam();
                zipParam.setPassword(password);
                zipParam.setEncryptionAlgorithm(encryptionAlgorithm);
                return zipParam;
            }
            return null;
        }
        for (int i = 0; i < zipParams.size(); i++) {
            ZipParam param = (ZipParam)zipParams.get(i);
            if (param.getZipFilter().accept(zipEntry)) {
                return param;
            }
        }
        return null;
    }

    /**
     * clean up variables.
     */
    public void release() {
        // Restores the field initialisers for most fields so a pooled instance starts clean on its
        // next use; zipParameters is set to null instead of a new object.
        this.action = ZIP;
        this.file = null;
        this.name = null;
        this.source = null;
        this.destination = null;
        this.filter = null;
        this.recurse = true;
        this.prefix = null;
        this.entrypath = null;
        this.showDirectory = false;
        this.overwrite = false;
        this.zipParams = null;
        this.zipParameters = null;
        this.zipFilter = null;
        this.variable = null;
        this.password = null;
        this.encryptionAlgorithm = null;
        super.release();

    }
    
    /**
     * Wraps a lower-level failure with the action and archive path in force when it occurred.
     */
    public static class ZipException extends ApplicationException{
        private String action;
        private String file;
        public ZipException(Exception e, String action, String file){
            super(e);
            this.action = action;
            this.file = file;
        }
        public String getAction(){
            return action;
        }
        public String getFile(){
            return file;
        } 
    }
    
    public static class ZipUnsupportedFormatException extends ApplicationException{
        private String action;
        private String file;
        public ZipUnsupportedFormatException(String action, String file){
            this.action = action;
            this.file = file;
        }
        public ZipUnsupportedFormatException(Exception e, String action, String file){
            super(e);
            this.action = action;
            this.file = file;
        }
        public String getAction(){
            return action;
        }
        public String getFile(){
            return file;
        } 
    }
    
    public static class ZipLimitException extends ApplicationException{
        private String zipFile;
        private double fileSizeLimit;
        private String unit;
        /**
         * The limit is shown in KB, MB or GB, with integer division deciding the unit. Example:
         * 3,000,000 bytes gives 2 after two divisions by 1024, so it is shown as about 2.86 MB;
         * 1,572,864 bytes gives 1, which is not above 1, so it stays 1536.0 KB.
         */
        public ZipLimitException(String zipFile, long fileSizeLimit){
            this.zipFile = zipFile;
            unit = "KB";
            this.fileSizeLimit = fileSizeLimit/1024.0;
            if(fileSizeLimit/1024/1024 > 1){
                this.fileSizeLimit = fileSizeLimit/1024.0/1024.0;
                unit="MB";
            }
            if(fileSizeLimit/1024/1024/1024 > 1){
                this.fileSizeLimit = fileSizeLimit/1024.0/1024.0/1024.0;
                unit="GB";
            }
        }
        public String getZipFile(){
            return zipFile;
        }
        public double getFileSizeLimit() {
            return fileSizeLimit;
        }

        
        public String getUnit() {
            return unit;
        } 
    }
    
    public static class InvalidUnzipRatioException extends ApplicationException{
    }
    
    public static class ZipExtractException extends ApplicationException{
        private String zipFile;
        private List<Exception> exceptions;
        public ZipExtractException(String zipFile, List<Exception> exceptions){
            this.zipFile = zipFile;
            this.exceptions = exceptions;
        }
        /**
         * Builds an HTML list of the messages of each recorded exception's cause; exceptions
         * without a cause are left out of the list.
         */
        public String getDetail(){
            StringBuilder detail = new StringBuilder();
            detail.append("<ul>");
            for(Exception exception : exceptions){
                Throwable cause = exception.getCause();
                if(cause != null){
                    detail.append("<li>").append(cause.getMessage()).append("</li>");
                }
            }
            detail.append("</ul>");
            return detail.toString();
        }
        public String getZipFile() {
            return zipFile;
        } 
    }
    
    public static class InvalidSourceException extends ApplicationException{
        private String source;
        public InvalidSourceException(String source){
            this.source = source;
        }
        public String getSource(){
            return source;
        }
    }
    public static class NoSourceSpecifiedException extends ApplicationException{
    }
    public static class InvalidDestinationException extends ApplicationException{
        private String destination;
        public InvalidDestinationException(String destination){
            this.destination = destination;
        }
        public String getDestination(){
            return destination;
        }
    }
    public static class ZipEntryNotFoundException extends ApplicationException{
        private String path;
        public ZipEntryNotFoundException(String path){
            this.path = path;
        }
        public String getPath(){
            return path;
        }
    }
    public static class InvalidFileException extends ApplicationException{
        private String file;
        public InvalidFileException(String file){
            this.file = file;
        }
        public String getFile(){
            return file;
        }
    }
    public static class EmptyZipFileException extends ApplicationException{}
    public static class DeleteAllEntriesException extends ApplicationException{}
    public static class InvalidZipEntryException extends ApplicationException{
    	private static final long serialVersionUID = 1L;
    	private final String entry;
    	public InvalidZipEntryException(String entry){
    		this.entry = entry;
    	}
    	public String getEntry() {
    		return entry;
    	}
    }

    /**
     * Declared as an inner, non-static class, so each instance is tied to the tag instance that
     * creates it while building entry parameters.
     */
    public class InvalidEncryptionAlgorithm extends ExpressionException {
      public String algo = null;
      InvalidEncryptionAlgorithm(String algo) {
        this.algo = algo;
      }
    }
}
