/*
 * Holds one FreeMarker configuration, built once after the bean is constructed, and renders a
 * named template with a caller's data model into a caller's writer. Bean-managed concurrency means
 * the container adds no locking around calls.
 */
package io.hops.hopsworks.common.util;

import freemarker.template.Configuration;
import freemarker.template.TemplateException;

import jakarta.annotation.PostConstruct;
import jakarta.ejb.ConcurrencyManagement;
import jakarta.ejb.ConcurrencyManagementType;
import jakarta.ejb.Singleton;

import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Renders the FreeMarker templates shipped under {@code templates/} ({@code <name>.ftl}).
 */
@Singleton
@ConcurrencyManagement(ConcurrencyManagementType.BEAN)
public class TemplateEngine {

  private Configuration configuration;

  @PostConstruct
  public void init() {
    configuration = new Configuration(Configuration.VERSION_2_3_34);
    // Names are looked up on the classpath under /templates, so "x" loads /templates/x.ftl.
    configuration.setClassForTemplateLoading(TemplateEngine.class, "/templates");
    configuration.setDefaultEncoding(StandardCharsets.UTF_8.name());
  }

  public void template(String templateName, Map<String, Object> dataModel, Writer out)
      throws IOException, TemplateException {
    // The .ftl suffix is added here, so callers pass the bare name.
    configuration.getTemplate(templateName + ".ftl").process(dataModel, out);
  }
}
