// Stand-in for the IntelliJ Platform API (com.intellij.openapi.fileEditor.FileDocumentManager): one Document per
// text file, loaded from disk on first request. A document is unsaved while its stamp differs from
// the stamp it had when last loaded or saved; saving writes the file and tells the message bus.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.CharacterCodingException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

public final class FileDocumentManager {
  private static final FileDocumentManager instance = new FileDocumentManager();
  /**
   * Keeps every loaded document for the life of the process, while the platform lets unmodified
   * documents be garbage-collected.
   */
  private final Map<VirtualFile, Document> documents = new HashMap<>();
  private final Map<Document, VirtualFile> files = new IdentityHashMap<>();
  private final Map<Document, Long> savedStamps = new IdentityHashMap<>();

  private FileDocumentManager() {
  }

  public static FileDocumentManager getInstance() {
    return instance;
  }

  public synchronized Document getDocument(VirtualFile file) {
    Document document = documents.get(file);
    if (document == null && file.isValid() && !file.isDirectory()) {
      try {
        // Reads the file as UTF-8 and keeps its line separators as they are on disk, whereas the
        // platform uses the file's charset and holds only \n separators in a document.
        document = new Document(Files.readString(Path.of(file.getPath())), file.isWritable());
      } catch (CharacterCodingException e) {
        return null;
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
      documents.put(file, document);
      files.put(document, file);
      savedStamps.put(document, document.getModificationStamp());
    }
    return document;
  }

  public synchronized VirtualFile getFile(Document document) {
    return files.get(document);
  }

  public synchronized Document[] getUnsavedDocuments() {
    return files.keySet().stream().filter(this::isDocumentUnsaved).toArray(Document[]::new);
  }

  public synchronized boolean isDocumentUnsaved(Document document) {
    Long saved = savedStamps.get(document);
    return saved != null && saved != document.getModificationStamp();
  }

  /** A failed write leaves the document unsaved, as the IDE does. */
  public void saveDocument(Document document) {
    synchronized (this) {
      if (!isDocumentUnsaved(document)) {
        return;
      }
      try {
        Files.writeString(Path.of(files.get(document).getPath()), document.getText());
      } catch (IOException e) {
        return;
      }
      savedStamps.put(document, document.getModificationStamp());
    }
    ApplicationManager.getApplication().getMessageBus()
      .publish(FileDocumentManagerListener.TOPIC, l -> l.afterDocumentSaved(document));
  }

  public void reloadFromDisk(Document document) {
    VirtualFile file = getFile(document);
    try {
      document.setText(Files.readString(Path.of(file.getPath())));
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    synchronized (this) {
      savedStamps.put(document, document.getModificationStamp());
    }
  }
}
