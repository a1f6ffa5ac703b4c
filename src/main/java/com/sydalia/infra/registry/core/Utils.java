/*
 * Static helpers for XML registry files. Reads go through readFile and writes through writeFile,
 * and both lock the SafeFile that LockingEngine returns for a path. Writes print to a ".tmp"
 * sibling, move it over the target, and may write a ".status" indication file before and after.
 * Path helpers can redirect a registry path into a per-proxy folder before parsing. The rest
 * copies files and deletes files, directories and directory contents.
 */
package com.sydalia.infra.registry.core;

import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.registry.sync.IndicationFile;
import com.sydalia.infra.registry.sync.RegistryProxySpecificFiles;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.files.LocalFilesUtility;
import com.sydalia.shared.util.locking.LockingEngine;
import com.sydalia.shared.util.locking.SafeFile;
import com.sydalia.shared.logger.Level;
import com.sydalia.shared.logger.Logger;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.xml.XmlBuilder;
import com.sydalia.shared.util.xml.XmlPrinter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;

public class Utils {
    static Logger logger = RegistryLogger.getLogger();
    /**
     * Suffix that addIndication appends to a registry file's path to name its indication file.
     */
    final public static String INDICATION_EXTENSION = ".status";
    /**
     * Attribute that parseFile(SafeFile) sets on each returned root element, holding the file path
     * relative to the working directory.
     */
    final public static String REGISTRY_FILE_ATTRIBUTE = "registry-file";

    /**
     * Walks down from rootNode one child per level, taking the name at m_throughPath[i] at each
     * step, and stops at the first element whose name equals the last path entry. For example,
     * with path ["a","b"] and i = 0, the root's child "a" is found, then at i = 1 its child "b"
     * matches the last entry and is returned. It returns null as soon as a named child is absent.
     * A leaf reached before the path ends is returned as it is.
     */
    public static org.jdom.Element getRegistryXMLFile(Element rootNode, Object[] m_throughPath, int i) {
        Element childElement = null;
        int m_pathLen = m_throughPath.length;

        // the given path is the root element's name
        if (rootNode.getName().equals(m_throughPath[m_pathLen - 1])) {
            return rootNode;
        } else {
            if (!rootNode.getChildren().isEmpty()) {
                //get the current child
                childElement = rootNode.getChild((String) m_throughPath[i]);
                // the current child is not found
                if (childElement == null) {
                    // Clearing the local has no effect outside this call; only the null return
                    // tells the caller the lookup failed.
                    rootNode = null;
                    return null;
                } else {
                    // The recursive result, which may be null, becomes this level's return value
                    // through the final return.
                    rootNode = getRegistryXMLFile(childElement, m_throughPath, i + 1);
                }
            } else if (i == m_pathLen - 1) {
                if (rootNode.getText() != null) {
                    return rootNode;
                }
            } else {
                return rootNode;
            }
        }

        return rootNode;
    }

    public static Element parseFile(String filename, RegistryRequest request) throws PssInternalException {
        // Redirects to the proxy-specific copy first, so a request that carries a proxy id reads
        // that proxy's file.
        filename = changeToSpecificPath(filename, request);
        return parseFile(filename);
    }

    public static String changeToSpecificPath(String fileName, RegistryRequest request) throws PssInternalException {
        // A null request or a proxy id of 0 leaves the name unchanged.
        if (request != null && request.getProxyId() != 0)
            return changeToSpecificPath(fileName, request.getProxyId());
        return fileName;
    }

    public static String changeToSpecificPath(String fileName, int porxyId) throws PssInternalException {
        String replaceRegistry;
        // Rewrites only on the main thread, only for paths not already under a proxy folder, and
        // only for names that RegistryProxySpecificFiles reports as specific.
        if (MainThread.isMainThread() && !fileName.startsWith("/main/registry_proxies/proxy") && RegistryProxySpecificFiles.isSpecificRegistry(fileName)) {
            if (porxyId != 0) {
                replaceRegistry = "/main/registry_proxies/proxy" + Integer.toString(porxyId);
                // Adds a leading "/" and passes the name through EnhancedString.replaceAll to turn
                // "\" into "/", so the "/registry/" search below works. The added slash also lets
                // a name that begins with "registry/" match at index 0.
                fileName = new EnhancedString("/" + fileName).replaceAll("\\", "/");
                int registryIndex = fileName.indexOf("/registry/");
                if (registryIndex != -1) {
                    String startRegistryPath = fileName.substring(0, registryIndex);
                    String endRegistryPath = fileName.substring(registryIndex);
                    // Inserts the proxy folder just before "/registry/". For example,
                    // "registry/a.xml" with proxy 3 gives
                    // "/main/registry_proxies/proxy3/registry/a.xml". Without "/registry/", the
                    // name keeps only the added slash and separator changes.
                    fileName = startRegistryPath.concat(replaceRegistry).concat(endRegistryPath);
                }
            }
        }
        return fileName;
    }


    public static Element parseFile(String fullFileName) throws PssInternalException {
        SafeFile file = LockingEngine.get(fullFileName);

        return parseFile(file);

    }


    private static String getRegistryFilePath(File file) {
        // new File(".").getAbsolutePath() ends in "/.", so cutting at its length minus 1 keeps the
        // leading separator. With a working directory of "/opt/app", "/opt/app/registry/x.xml"
        // becomes "/registry/x.xml".
        return file.getAbsolutePath().substring(new File(".").getAbsolutePath().length() - 1);
    }

    public static Element parseFile(SafeFile file) throws PssInternalException {
        try {



            Element rootNode = null;
            Document doc = null;
            doc = readFile(file);
            if (doc != null)
                rootNode = doc.getRootElement();
            // Records where the root came from, so later code holding only the element can find
            // its file.
            rootNode.setAttribute(REGISTRY_FILE_ATTRIBUTE, getRegistryFilePath(file));
            return rootNode;
        }
        catch (FileNotFoundException e) {
            // Every failure is logged with a message id and the file path, then rethrown as
            // InfraException. The original cause is kept only in the log.
            logger.log(Level.WARNING, "1000324", null, new Object[] { file.getAbsolutePath() }, e);
            throw new InfraException(null, "Error in parseFile: file not found !");
        }
        catch (IOException e) {
            logger.log(Level.WARNING, "1000325", null, new Object[] { file.getAbsolutePath() }, e);
            throw new InfraException(null, "Error in parseFile: Failed to close file input stream !");
        }
        catch (JDOMException e) {
            logger.log(Level.WARNING, "1000326", null, new Object[] { file.getAbsolutePath() }, e);
            throw new InfraException(null, "Error in parseFile: Parser Failed to build file  !");
        }
        catch (Exception e) {
            logger.log(Level.WARNING, "1000324", null, new Object[] { file.getAbsolutePath() }, e);
            throw new InfraException(null, "Error in parseFile");
        }
    }


    /**
     * addContent(String) appends text to the root, not a child element: RegistrySet.createPath
     * passes the set value here. Nothing is written when the document is null.
     */
    public static void addElement(String fullfileName, String elementName, RegistryRequest registryReq) throws Exception {
        Element rootNode = null;
        Document doc = null;

        SafeFile sf = LockingEngine.get(fullfileName);

        try {
            doc = readFile(sf);
            if (doc != null) {
                rootNode = doc.getRootElement();
                rootNode.addContent(elementName);
                // Passes false for emptyOutputer. The one-argument-shorter overload decides from
                // the calling thread whether to write indication files.
                writeFile(sf, rootNode, false);
            }
        }
        catch (FileNotFoundException e) {
            logger.log(Level.WARNING, "1000324", null, new Object[] { sf.getAbsolutePath() }, e);
            throw new InfraException(null, "Error in parseFile: file not found .");
        }
    }

    public static boolean buildRootNode(String filename, String nodeName) {
        Element rootNode = null;
        try {
            // The parsed document only supplies a Document object. Its root is replaced below by a
            // new empty element named nodeName, so any earlier content is dropped from what gets
            // written.
            Document doc = new XmlBuilder(filename).getDocument();

            rootNode = new Element(nodeName);
            doc.setRootElement(rootNode);
            writeFile(LockingEngine.get(filename), rootNode, false);

        }
        catch (Exception e) {
            e.printStackTrace();

            // Any failure is printed and reported only as false, never thrown.
            return false;
        }
        return true;
    }

    public static void fileCopy(String source_name, String dest_name) throws IOException {
        File source_file = new File(source_name);
        File destination_file = new File(dest_name);
        FileInputStream source = null;
        FileOutputStream destination = null;
        byte[] buffer;
        int bytes_read;

        // All checks run before any stream is opened, so a refused copy leaves the destination
        // untouched.
        if (!source_file.exists() || !source_file.isFile())
            throw new IOException("FileCopy: no such registry - source file: " + source_name);

        if (!source_file.canRead())
            throw new IOException("FileCopy: registry - source file is unreadable: " + source_name);

        if (destination_file.exists()) {
            if (!destination_file.isFile())
                throw new IOException("FileCopy: destination is not a file: " + dest_name);

            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));

            if (!destination_file.canWrite())
                throw new IOException("FileCopy: destination file is unwriteable: " + dest_name);
        } else {
            // For a new destination, its parent directory must already exist; folders are never
            // created here.
            File parentdir = Utils.parent(destination_file);

            if (!parentdir.exists())
                throw new IOException("FileCopy: destination directory doesn't exist: " + dest_name);

            if (!parentdir.canWrite())
                throw new IOException("FileCopy: destination directory is unwriteable: " + dest_name);
        }

        try {
            source = new FileInputStream(source_file);
            destination = new FileOutputStream(destination_file);
            // Copies in 1024-byte chunks until read returns -1 at end of stream.
            buffer = new byte[1024];
            while(true) {
                bytes_read = source.read(buffer);
                if (bytes_read == -1) break;
                destination.write(buffer, 0, bytes_read);
            }
        } finally {
            // Close failures are ignored, so an exception from the copy loop, if any, is the one
            // that reaches the caller.
            if (source != null) try {
                source.close();
            }
            catch (IOException e) {
                ;
            }
            if (destination != null) try {
                destination.close();
            }
            catch (IOException e) {
                ;
            }
        }
    }

    private static File parent(File f) {

        String dirname = f.getParent();
        // A path with no parent part resolves to the filesystem root if absolute, or to the
        // current folder if relative.
        if (dirname == null) {
            if (f.isAbsolute()) return new File(File.separator); else return new File(EnhancedFile.getCurrentFolder());
        }
        return new File(dirname);
    }

    public static boolean directoryDeleter(File dir) throws PssInternalException {

        // listFiles returns null for a regular file or on an I/O error, which sends that case to
        // the else branch.
        File[] ChildrenFileList = dir.listFiles();
        if (ChildrenFileList != null) {
            int numOfChildren = ChildrenFileList.length;

            // First delete all children of current directory
            if (numOfChildren != 0) {
                for (int i = 0; i < numOfChildren; i++) {
                    try {
                        // Deletes children depth-first. An InfraException from a child stops the
                        // loop and returns false, leaving the remaining children in place.
                        directoryDeleter(ChildrenFileList[i]);
                    }
                    catch (InfraException e) {
                        return false;
                    }
                }
            }

            if (dir.isFile()) {
                String Filename = dir.getAbsolutePath();
                try {
                    logger.fine("Deleting file " + Filename);
                    return deleteFile(LockingEngine.get(Filename));
                }
                catch (Exception ex) {
                    logger.fine("Failed to deleting file " + Filename);
                    return false;
                }
            }
            // Calls delete up to three times while the directory still exists, then throws
            // InfraException instead of returning false.
            int tries = 3;
            while (dir.exists()) {
                if (tries == 0) {
                    logger.fine("Failed to deleting directory  " + dir.getAbsolutePath());
                    throw new InfraException(null, "cannot delete folder " + dir.getAbsolutePath());
                }
                dir.delete();
                tries--;
            }

            return true;
        } else {
            try {
                if (dir.isFile()) {
                    String Filename = dir.getAbsolutePath();
                    // Regular files go through deleteFile, so deletion takes the same per-file
                    // lock that readers and writers use.
                    return deleteFile(LockingEngine.get(Filename));
                } else if (!dir.delete()) {
                    logger.log(Level.WARNING, "1000327", null, new Object[] { dir.getAbsolutePath() });
                    throw new InfraException(null, "Cannot delete directory/file . Path is " + dir.getAbsolutePath());
                }
                dir = null;
            }
            catch (Exception e) {
                logger.log(Level.WARNING, "1000327", null, new Object[] { dir.getAbsolutePath() }, e);
                return false;
            }

            return true;
        }
    }

    public static void writeFile(SafeFile file, Element rootElement, boolean emptyOutputer) throws Exception {
        // Indication files are written only when the caller runs on the main thread.
        boolean handleIndication = MainThread.isMainThread();
        writeFile(file, rootElement, emptyOutputer, handleIndication);
    }


    public static void writeFile(SafeFile file, Element rootElement, boolean emptyOutputer, boolean addIndicationFile) throws Exception {

        // the name of the actual xml file to be created
        String fileName = file.getPath();

        // Holds both the SafeFile monitor and its lock() for the whole write. unLock runs in
        // finally, so a failed write does not leave the file locked.
        synchronized (file) {
            file.lock();
            try {

                // create the folders required for the file
                EnhancedFile eFile = new EnhancedFile(fileName);
                eFile.createFoldersForFile();

                if (addIndicationFile) {
                    // The indication file is saved both before and after the XML is replaced, so
                    // its update brackets the write.
                    addIndication(fileName);
                }

                // Any exception from the write propagates unchanged after unlocking. The second
                // indication save is then skipped.
                writeFileUsingTemp(rootElement, file);

                if (addIndicationFile) {
                    addIndication(fileName);
                }

            }
            catch (Exception ex) {
                throw ex;
            }
            finally {
                file.unLock();
            }
        }
    }

    private static void writeFileUsingTemp(Element rootElement, SafeFile finalFile) throws Exception {
        // The document is printed in full to "<path>.tmp" first. Only then is it moved onto the
        // real path, so the target never receives a partly printed document.
        File tempFile = new File(finalFile.getAbsolutePath() + ".tmp");
        new XmlPrinter(rootElement).print(tempFile);
        new LocalFilesUtility().moveFile(tempFile.getAbsolutePath(), finalFile.getAbsolutePath());
    }



    public static void addIndication(String fileName) throws PssInternalException {
        // The indication file sits next to the registry file, named by appending
        // INDICATION_EXTENSION to its path.
        IndicationFile indicationFile = new IndicationFile(fileName + INDICATION_EXTENSION, false);
        indicationFile.save();
    }

    protected static boolean deleteFile(SafeFile file) throws Exception {
        // Try to delete the registry corresponding to filename

        synchronized (file) {
            // Uses the same monitor-plus-lock pattern as writeFile and readFile, so deletion
            // cannot overlap a read or write of the same SafeFile.
            file.lock();
            try {
                return file.delete();
            }
            catch (Exception ex) {
                throw ex;
            }
            finally {
                file.unLock();
            }
        }
    }

    protected static Document readFile(SafeFile file) throws Exception {
        synchronized (file) {
            file.lock();
            try {
                // The document is fully built while the lock is held; callers work on the returned
                // Document after unlocking.
                XmlBuilder builder = new XmlBuilder(file);
                return builder.getDocument();
            }
            catch (Exception ex) {
                throw ex;
            }
            finally {
                file.unLock();
            }
        }
    }


    public static void deleteDirContent(File Dir) throws PssInternalException {
        File[] files2Delete = null;
        files2Delete = Dir.listFiles();
        int numOfFiles2Delete = files2Delete.length;
        // Deletes only the direct entries of Dir. A subdirectory that is not empty fails
        // File.delete and aborts with InfraException, leaving the later entries in place.
        for (int i = 0; i < numOfFiles2Delete; i++)
            if (!files2Delete[i].delete())
                throw new InfraException(null, "Recovery Error: fail to delete old registry temporary file !!");
    }



}
