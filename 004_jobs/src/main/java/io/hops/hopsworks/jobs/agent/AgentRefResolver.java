/*
 * Builds a map from file name to JSON text, with one entry per agent reference for the given
 * project. Each JSON holds the project name and the reference's type, name and version, serialized
 * by DtoConverter. The LinkedHashMap keeps the files in the order of the references.
 */
package io.hops.hopsworks.jobs.agent;

import com.fasterxml.jackson.core.JsonProcessingException;
import io.hops.hopsworks.common.util.DtoConverter;
import io.hops.hopsworks.persistence.entity.jobs.configuration.agent.AgentRef;
import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.user.Users;

import jakarta.ejb.EJB;
import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Turns the artifacts an agent job refers to into the files of its context ConfigMap, one JSON
 * file per reference, named after its type, name and version.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NEVER)
public class AgentRefResolver {

  @EJB
  private DtoConverter dtoConverter;

  public Map<String, String> resolve(List<AgentRef> refs, Project project, Users user) throws JsonProcessingException {
    Map<String, String> files = new LinkedHashMap<>();
    for (AgentRef ref : refs) {
      // For example, type "model", name "fraud" and version 3 give "model-fraud-v3.json"; a null
      // version drops the "-v" part.
      String file = ref.getType() + "-" + ref.getName() + (ref.getVersion() == null ? "" : "-v" + ref.getVersion())
        + ".json";
      Map<String, Object> context = new LinkedHashMap<>();
      context.put("project", project.getName());
      context.put("type", ref.getType());
      context.put("name", ref.getName());
      context.put("version", ref.getVersion());
      // Any character other than a letter, digit, '-', '.' or '_' becomes '_', so "my model"
      // becomes "my_model"; two references that end up with the same name leave only the later
      // one's JSON.
      files.put(file.replaceAll("[^-._a-zA-Z0-9]", "_"), dtoConverter.writeValue(context));
    }
    return files;
  }
}
