package io.hops.hopsworks.api.admin.trino;

import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.List;

/**
 * The Trino files tree: its root in the distributed file system and the directories of it that can
 * be browsed.
 */
@XmlRootElement
public class TrinoFilesTreeDTO {

  /**
   * The root has no default, so it stays null until set.
   */
  private String root;
  private List<String> directories = List.of();

  public TrinoFilesTreeDTO() {
  }

  /**
   * A null directories list becomes an empty list; root is kept even when null.
   */
  public TrinoFilesTreeDTO(String root, List<String> directories) {
    this.root = root;
    this.directories = directories == null ? List.of() : directories;
  }

  public String getRoot() {
    return root;
  }

  public void setRoot(String root) {
    this.root = root;
  }

  public List<String> getDirectories() {
    return directories;
  }

  public void setDirectories(List<String> directories) {
    this.directories = directories == null ? List.of() : directories;
  }
}
