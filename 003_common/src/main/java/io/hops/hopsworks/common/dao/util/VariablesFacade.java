package io.hops.hopsworks.common.dao.util;

import io.hops.hopsworks.persistence.entity.util.AbstractFacade;
import io.hops.hopsworks.persistence.entity.util.Variables;
import io.hops.hopsworks.persistence.entity.util.VariablesVisibility;

import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;
import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import java.util.Optional;

/**
 * Reads and writes the rows of the variables table, one row per setting name.
 */
@Stateless
public class VariablesFacade extends AbstractFacade<Variables> {

  @PersistenceContext(unitName = "kthfsPU")
  private EntityManager em;

  public VariablesFacade() {
    super(Variables.class);
  }

  @Override
  protected EntityManager getEntityManager() {
    return em;
  }

  /**
   * The row of a setting, or empty when the table has none.
   */
  @TransactionAttribute(TransactionAttributeType.SUPPORTS)
  public Optional<Variables> getVariable(String id) {
    if (id == null) {
      return Optional.empty();
    }
    // Under SUPPORTS this reads in the caller's transaction when there is one, and without one
    // otherwise.
    return Optional.ofNullable(em.find(Variables.class, id));
  }

  /**
   * The value of a setting, or empty when there is no row or its value is null or empty.
   */
  @TransactionAttribute(TransactionAttributeType.SUPPORTS)
  public Optional<String> getVariableValueStr(String id) {
    // map turns a null value into empty, so the filter only sees non-null strings. An empty string
    // counts as unset.
    return getVariable(id).map(Variables::getValue).filter(value -> !value.isEmpty());
  }

  /**
   * Writes the value and visibility of a setting, adding its row when there is none. Runs in the
   * caller's transaction when there is one, so several updates commit or roll back together.
   */
  @TransactionAttribute(TransactionAttributeType.REQUIRED)
  public Variables updateVariable(String id, String value, VariablesVisibility visibility) {
    if (id == null || id.isEmpty()) {
      throw new IllegalArgumentException("A variable needs a name");
    }
    // A null value is allowed and stored as null. A too-long value is refused before any row is
    // read.
    if (value != null && value.length() > Variables.MAX_VALUE_LENGTH) {
      throw new IllegalArgumentException("The value of variable " + id + " is longer than "
        + Variables.MAX_VALUE_LENGTH + " characters");
    }
    Variables variable = em.find(Variables.class, id);
    // A missing row is created with the given value and visibility, and the new entity is
    // returned.
    if (variable == null) {
      variable = new Variables(id, value, visibility);
      em.persist(variable);
      return variable;
    }
    variable.setValue(value);
    variable.setVisibility(visibility);
    // The found row is already managed, so merge returns that same row. Its changes are written
    // when the transaction commits.
    return em.merge(variable);
  }
}
