package io.hops.hopsworks.persistence.entity.terminal;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Lob;
import jakarta.persistence.Table;

import java.io.Serializable;

/**
 * A cluster-wide instruction text for the coding agents of the web terminals, keyed by what it is
 * for: an agent ("claude", "codex") for its system instruction, or one of its rule sets
 * ("claude-rules-testing", "codex-rules-security", ...). Terminals get them as env vars when they
 * start.
 */
@Entity
@Table(name = "coding_agent_config")
public class CodingAgentConfig implements Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * The key is the agent or rule-set name itself. The caller assigns it rather than the database,
   * and it holds at most 64 characters.
   */
  @Id
  @Column(name = "agent", nullable = false, length = 64)
  private String agent;
  /**
   * A Lob, so the text has no column length limit. The same column holds both system instructions
   * and rule sets.
   */
  @Lob
  @Column(name = "system_instruction")
  private String systemInstruction;

  public CodingAgentConfig() {
  }

  public String getAgent() {
    return agent;
  }

  /** The instruction text, or null or empty when none is set. */
  public String getSystemInstruction() {
    return systemInstruction;
  }
}
