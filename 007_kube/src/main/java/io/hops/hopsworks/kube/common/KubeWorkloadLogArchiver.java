/*
 * Builds bash wrapper scripts that run a workload command and archive what it prints. The workload
 * writes into FIFOs. `tee` processes read those FIFOs and append to spool files in a size-limited
 * emptyDir volume, and a background watcher trims the spool once a second. When the workload exits
 * or is signalled, the wrapper drains the loggers with a time bound, stops the watcher, stages a
 * capped copy of the log and hands it to an embedded Python upload script; it then exits with the
 * workload's status. `commonPreamble` defines the variables and shell functions both wrappers
 * call, so it is always emitted first.
 */
package io.hops.hopsworks.kube.common;

import io.fabric8.kubernetes.api.model.EmptyDirVolumeSourceBuilder;
import io.fabric8.kubernetes.api.model.Quantity;
import io.fabric8.kubernetes.api.model.Volume;
import io.fabric8.kubernetes.api.model.VolumeBuilder;
import io.fabric8.kubernetes.client.utils.Serialization;
import io.hops.hopsworks.common.util.PlatformConstants;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/** Renders shell wrappers that capture and archive pod workload logs. */
public final class KubeWorkloadLogArchiver {

  /**
   * Volume name used by `spoolVolume`; a container mount must use the same name to reach the
   * spool.
   */
  public static final String LOG_VOLUME = "workload-logs";
  public static final String LOCAL_DIR = "/logs/workload";
  /**
   * The preamble aborts the wrapper with an error when this variable is unset or empty, before any
   * workload starts.
   */
  public static final String ARCHIVE_DIR_ENV = "HOPSWORKS_LOG_ARCHIVE_DIR";
  public static final String LOG_HISTORY_LIMIT_ENV = "HOPSWORKS_LOG_HISTORY_LIMIT";
  /**
   * 10 MiB, that is 10485760 bytes; the preamble uses it as the default `ARCHIVE_LIMIT_BYTES`, and
   * `WORKLOAD_ARCHIVE_LIMIT_BYTES` can override it in the pod.
   */
  public static final long ARCHIVE_LIMIT_BYTES = 10L * 1024 * 1024;

  // The spool volume is scratch, not storage: size-limited so a runaway workload gets its pod
  // evicted instead of filling the node's ephemeral storage.
  public static final String SPOOL_VOLUME_SIZE_LIMIT = "200Mi";

  private KubeWorkloadLogArchiver() {
  }

  /**
   * Concatenates the logs dataset name, "/Serving/" and the name exactly as given, with no
   * escaping or validation of `servingName`.
   */
  public static String servingArchiveDir(String servingName) {
    return PlatformConstants.BaseDataset.LOGS.getName() + "/Serving/" + servingName;
  }

  /**
   * Each embedded single quote becomes '\'' (close quote, escaped quote, reopen), so for example
   * `it's` renders as `'it'\''s'`; a null value throws from `replace`.
   */
  public static String shellQuote(String value) {
    return "'" + value.replace("'", "'\\''") + "'";
  }

  /**
   * A fresh emptyDir volume on each call, limited to `SPOOL_VOLUME_SIZE_LIMIT`.
   */
  public static Volume spoolVolume() {
    return new VolumeBuilder()
        .withName(LOG_VOLUME)
        .withEmptyDir(new EmptyDirVolumeSourceBuilder()
            .withSizeLimit(new Quantity(SPOOL_VOLUME_SIZE_LIMIT))
            .build())
        .build();
  }

  /**
   * Serializes the fabric8 volume with its JSON serializer and reparses it into an org.json
   * object, for callers that assemble pod specs as JSON.
   */
  public static JSONObject spoolVolumeJson() {
    return new JSONObject(Serialization.asJson(spoolVolume()));
  }

  /**
   * Same as the five-argument form with no extra files to trim.
   */
  public static String wrapCombined(String runCommand, String component,
                                    String uploadPythonBin, String uploadScript) {
    return wrapCombined(runCommand, component, uploadPythonBin, uploadScript, List.of());
  }

  /**
   * `component` ends up in archive file names and `runCommand` is spliced verbatim inside `{ ... ;
   * }`, so both must already be valid shell text.
   */
  public static String wrapCombined(String runCommand, String component,
                                    String uploadPythonBin, String uploadScript,
                                    List<String> extraSpoolFiles) {
    String standardLog = "$LOCAL_DIR/combined.log";

    // At start, bytes left by an earlier run (log, `.rot`, `.prev`) are appended to `.prev` and
    // uploaded in a background subshell, and `.prev` is deleted only after a successful upload, so
    // a failed upload is retried on the next start. `tee` both appends to the spool and echoes to
    // the container's stdout. A trapped signal makes `wait` return early with a status above 128;
    // that status is what the wrapper exits with after archiving.
    return String.join("\n", List.of(
        commonPreamble(uploadPythonBin, uploadScript),
        "archive_combined() {",
        "  archive_immutable \"" + standardLog + "\" \"" + component + "\"",
        "}",
        "if [ -s \"" + standardLog + "\" ] || [ -s \"" + standardLog + ".rot\" ]" +
            " || [ -s \"" + standardLog + ".prev\" ]; then",
        "  { [ -f \"" + standardLog + ".rot\" ] && cat \"" + standardLog + ".rot\";" +
            " cat \"" + standardLog + "\"; } >> \"" + standardLog + ".prev\" 2>/dev/null || true",
        "  : > \"" + standardLog + "\"",
        "  rm -f \"" + standardLog + ".rot\"",
        "  ( archive_immutable \"" + standardLog + ".prev\" \"" + component + "\""
            + " && rm -f \"" + standardLog + ".prev\" ) &",
        "fi",
        "rm -f \"$LOCAL_FIFO\"",
        "mkfifo \"$LOCAL_FIFO\"",
        "tee -a \"" + standardLog + "\" < \"$LOCAL_FIFO\" &",
        "logger_pid=$!",
        launchWorkload("{ " + runCommand + " ; } > \"$LOCAL_FIFO\" 2>&1 &"),
        startSpoolTrimWatcher(List.of(standardLog), extraSpoolFiles),
        signalTrap(),
        "set +e",
        "wait \"$workload_pid\"",
        "workload_status=$?",
        "set -e",
        "drain_logger \"$logger_pid\"",
        stopSpoolTrimWatcher(),
        "archive_combined || true",
        "rm -f \"$LOCAL_FIFO\"",
        "exit \"$workload_status\""
        ));
  }

  public static String wrapSplit(String runCommand,
                                 String uploadPythonBin, String uploadScript) {
    return wrapSplit(runCommand, uploadPythonBin, uploadScript, List.of());
  }

  /**
   * Unlike the combined form, leftovers are not uploaded at start; rotation files are merged back
   * into their logs and go out with the final append upload.
   */
  public static String wrapSplit(String runCommand,
                                 String uploadPythonBin, String uploadScript,
                                 List<String> extraSpoolFiles) {
    // stdout and stderr are spooled to separate files and uploaded together in append mode.
    String stdoutLog = "$LOCAL_DIR/stdout.log";
    String stderrLog = "$LOCAL_DIR/stderr.log";

    // `archive_split` stages both streams under `split.d` and sends them in one append upload;
    // both spools are truncated only after that upload succeeds. If neither stream has data it
    // returns 0 without uploading. The stderr `tee` writes to the wrapper's stderr, so the
    // container keeps the two streams apart.
    return String.join("\n", List.of(
        commonPreamble(uploadPythonBin, uploadScript),
        "STDOUT_FIFO=\"$LOCAL_DIR/stdout.fifo\"",
        "STDERR_FIFO=\"$LOCAL_DIR/stderr.fifo\"",
        "archive_split() {",
        "  stage=\"$STAGE_DIR/split.d\"",
        "  rm -rf \"$stage\"",
        "  mkdir -p \"$stage\" || return 1",
        "  stage_files=()",
        "  for stream in stdout stderr; do",
        "    f=\"$LOCAL_DIR/$stream.log\"",
        "    if [ -s \"$f\" ] || [ -s \"$f.rot\" ]; then",
        "      capped_stage \"$f\" \"$stage/$stream.log\" && stage_files+=(\"$stage/$stream.log\")",
        "    fi",
        "  done",
        "  if [ \"${#stage_files[@]}\" -eq 0 ]; then",
        "    rm -rf \"$stage\"",
        "    return 0",
        "  fi",
        "  if run_upload append \"${stage_files[@]}\"; then",
        "    rm -rf \"$stage\"",
        "    for stream in stdout stderr; do",
        "      : > \"$LOCAL_DIR/$stream.log\"",
        "      rm -f \"$LOCAL_DIR/$stream.log.rot\"",
        "    done",
        "  else",
        "    rm -rf \"$stage\"",
        "    echo \"App log archive upload failed\" >&2",
        "    return 1",
        "  fi",
        "}",
        "for stream in stdout stderr; do",
        // A previous run may have left a rotation file on disk; fold it back so no captured
        // bytes are lost.
        "  f=\"$LOCAL_DIR/$stream.log\"",
        "  if [ -s \"$f.rot\" ]; then",
        "    { cat \"$f.rot\"; cat \"$f\"; } > \"$f.merge\" 2>/dev/null || true",
        "    mv \"$f.merge\" \"$f\"",
        "    rm -f \"$f.rot\"",
        "  fi",
        "done",
        "rm -f \"$STDOUT_FIFO\" \"$STDERR_FIFO\"",
        "mkfifo \"$STDOUT_FIFO\" \"$STDERR_FIFO\"",
        "tee -a \"" + stdoutLog + "\" < \"$STDOUT_FIFO\" &",
        "stdout_logger_pid=$!",
        "tee -a \"" + stderrLog + "\" < \"$STDERR_FIFO\" >&2 &",
        "stderr_logger_pid=$!",
        launchWorkload("{ " + runCommand + " ; } > \"$STDOUT_FIFO\" 2> \"$STDERR_FIFO\" &"),
        startSpoolTrimWatcher(List.of(stdoutLog, stderrLog), extraSpoolFiles),
        signalTrap(),
        "set +e",
        "wait \"$workload_pid\"",
        "workload_status=$?",
        "set -e",
        "drain_logger \"$stdout_logger_pid\"",
        "drain_logger \"$stderr_logger_pid\"",
        stopSpoolTrimWatcher(),
        "archive_split || true",
        "rm -f \"$STDOUT_FIFO\" \"$STDERR_FIFO\"",
        "exit \"$workload_status\""
        ));
  }

  /**
   * Trimming defaults to 32 MiB (33554432) with 16 MiB (16777216) kept. So once `stdout.log`
   * passes 33554432 bytes, its last 16777216 bytes replace `stdout.log.rot` and the log is
   * emptied; a later trim overwrites `.rot`, dropping older bytes. `capped_stage` measures `.rot`
   * plus the log: 16 MiB plus 2 MiB is over the 10 MiB limit, so it writes a marker line and then
   * the last 10485760 bytes. The stage directory carries `$BASHPID`, so the background startup
   * upload and the final upload never share one.
   */
  private static String commonPreamble(String uploadPythonBin, String uploadScript) {
    return String.join("\n", List.of(
        "set -uo pipefail",
        ": \"${HOPSWORKS_LOG_ARCHIVE_DIR:?HOPSWORKS_LOG_ARCHIVE_DIR is required}\"",
        "LOCAL_DIR=\"${WORKLOAD_SPOOL_DIR:-" + LOCAL_DIR + "}\"",
        "STAGE_DIR=\"$LOCAL_DIR/.stage\"",
        "LOCAL_FIFO=\"$LOCAL_DIR/combined.fifo\"",
        "ARCHIVE_LIMIT_BYTES=\"${WORKLOAD_ARCHIVE_LIMIT_BYTES:-" + ARCHIVE_LIMIT_BYTES + "}\"",
        "SPOOL_TRIM_BYTES=\"${WORKLOAD_SPOOL_TRIM_BYTES:-33554432}\"",
        "SPOOL_KEEP_BYTES=\"${WORKLOAD_SPOOL_KEEP_BYTES:-16777216}\"",
        "DRAIN_SECONDS=\"${WORKLOAD_TERM_DRAIN_SECONDS:-20}\"",
        "LOGGER_DRAIN_SECONDS=\"${WORKLOAD_LOGGER_DRAIN_SECONDS:-5}\"",
        "UPLOAD_PYTHON=\"${WORKLOAD_UPLOAD_PYTHON:-" + uploadPythonBin + "}\"",
        "rm -rf \"$STAGE_DIR\"",
        "mkdir -p \"$LOCAL_DIR\" \"$STAGE_DIR\"",
        "file_size() {",
        "  stat -c %s \"$1\" 2>/dev/null || echo 0",
        "}",
        // Run from the signal trap: TERM the workload's process group (catches forked children),
        // then KILL it from a detached watchdog once DRAIN_SECONDS have passed.
        "terminate_workload() {",
        "  kill -TERM -- \"-$workload_pid\" 2>/dev/null || kill -TERM \"$workload_pid\" 2>/dev/null || true",
        "  (",
        "    drained=0",
        "    while [ \"$drained\" -lt \"$DRAIN_SECONDS\" ] && kill -0 \"$workload_pid\" 2>/dev/null; do",
        "      sleep 1",
        "      drained=$((drained + 1))",
        "    done",
        "    kill -KILL -- \"-$workload_pid\" 2>/dev/null || kill -KILL \"$workload_pid\" 2>/dev/null || true",
        "  ) &",
        "}",
        // Bounded drain: a stuck logger must not hold back the archive upload. Timing out only
        // forfeits the unflushed tail.
        "drain_logger() {",
        "  drain_pid=\"$1\"",
        "  waited=0",
        "  while [ \"$waited\" -lt \"$LOGGER_DRAIN_SECONDS\" ] && kill -0 \"$drain_pid\" 2>/dev/null; do",
        "    sleep 1",
        "    waited=$((waited + 1))",
        "  done",
        "  if kill -0 \"$drain_pid\" 2>/dev/null; then",
        "    echo \"Log drain timed out after ${LOGGER_DRAIN_SECONDS}s; archiving without the unflushed tail\" >&2",
        "    kill -TERM \"$drain_pid\" 2>/dev/null || true",
        "    sleep 1",
        "    kill -KILL \"$drain_pid\" 2>/dev/null || true",
        "  fi",
        "  wait \"$drain_pid\" 2>/dev/null || true",
        "}",
        // Bounds spool growth: a file past the trim threshold keeps only its last keep-bytes in
        // <file>.rot and is truncated. Extra files are simply truncated.
        "spool_trim() {",
        "  [ \"$(file_size \"$1\")\" -gt \"$SPOOL_TRIM_BYTES\" ] || return 0",
        "  tail -c \"$SPOOL_KEEP_BYTES\" \"$1\" > \"$1.rot.tmp\" 2>/dev/null || { rm -f \"$1.rot.tmp\"; return 0; }",
        "  mv \"$1.rot.tmp\" \"$1.rot\"",
        "  truncate -s 0 \"$1\"",
        "}",
        "extra_trim() {",
        "  [ \"$(file_size \"$1\")\" -gt \"$SPOOL_TRIM_BYTES\" ] || return 0",
        "  truncate -s 0 \"$1\" 2>/dev/null || true",
        "}",
        "capped_stage() {",
        "  src=$1",
        "  dst=$2",
        "  total=$(( $(file_size \"$src.rot\") + $(file_size \"$src\") ))",
        "  if [ \"$total\" -gt \"$ARCHIVE_LIMIT_BYTES\" ]; then",
        "    { echo \"[log head truncated: the archive keeps the last $ARCHIVE_LIMIT_BYTES bytes]\";",
        "      { [ -f \"$src.rot\" ] && cat \"$src.rot\"; cat \"$src\"; } | tail -c \"$ARCHIVE_LIMIT_BYTES\"; } > \"$dst\"",
        "  else",
        "    { [ -f \"$src.rot\" ] && cat \"$src.rot\"; cat \"$src\"; } > \"$dst\"",
        "  fi",
        "}",
        runUpload(uploadScript),
        "archive_immutable() {",
        "  source_file=$1",
        "  component=$2",
        "  if [ ! -s \"$source_file\" ] && [ ! -s \"$source_file.rot\" ]; then return 0; fi",
        "  archive_name=\"$(date -u +%Y%m%d-%H%M%S)_${HOSTNAME:-unknown}_${component}.log\"",
        "  stage=\"$STAGE_DIR/$archive_name.$BASHPID.d\"",
        "  rm -rf \"$stage\"",
        "  mkdir -p \"$stage\" || return 1",
        "  if capped_stage \"$source_file\" \"$stage/$archive_name\" && run_upload immutable \"$stage/$archive_name\"; then",
        "    rm -rf \"$stage\"",
        // Truncate rather than delete, so a logger still holding the file keeps writing into the
        // same inode.
        "    : > \"$source_file\"",
        "    rm -f \"$source_file.rot\"",
        "    return 0",
        "  fi",
        "  rm -rf \"$stage\"",
        "  echo \"Log archive upload failed for $archive_name\" >&2",
        "  return 1",
        "}"
        ));
  }

  /**
   * The script is placed in a heredoc with a quoted delimiter, so bash performs no `$` or backtick
   * expansion in the Python text. The interpreter reads the program from stdin and receives the
   * mode (`immutable` or `append`) and the staged file paths as arguments.
   */
  private static String runUpload(String uploadScript) {
    // Without an upload script the wrapper still runs the workload but skips archiving.
    if (uploadScript == null || uploadScript.isBlank()) {
      // Returning 1 makes the archive functions report failure and leave the spool files in place,
      // while the workload itself still runs.
      return String.join("\n", List.of(
          "run_upload() {",
          "  echo \"Log archive upload script is not installed; skipping archive\" >&2",
          "  return 1",
          "}"
          ));
    }
    return String.join("\n", List.of(
        "run_upload() {",
        "  \"$UPLOAD_PYTHON\" - \"$@\" <<'WORKLOAD_UPLOAD_PY'",
        uploadScript.stripTrailing(),
        "WORKLOAD_UPLOAD_PY",
        "}"
        ));
  }

  /**
   * Runs the workload under bash job control (set -m) so the backgrounded job gets its own process
   * group, which the signal trap can terminate as a whole.
   */
  private static String launchWorkload(String backgroundedCommand) {
    // Under job control the backgrounded job leads its own process group whose id equals
    // `workload_pid`; `terminate_workload` signals it as `-$workload_pid`. Job control is switched
    // off again right after the PID is captured.
    return String.join("\n", List.of("set -m", backgroundedCommand, "workload_pid=$!", "set +m"));
  }

  /** Terminates the workload's process group on TERM or INT. */
  private static String signalTrap() {
    // The single quotes defer the call to signal time, when `workload_pid` is already set.
    return "trap 'terminate_workload' TERM INT";
  }

  /**
   * Emits one `spool_trim` line per spool file and one `extra_trim` line per extra file, inside a
   * subshell loop that runs once a second for as long as the workload PID is alive. Paths go
   * inside double quotes unescaped, so the shell expands variables such as `$LOCAL_DIR` within
   * them.
   */
  private static String startSpoolTrimWatcher(List<String> spoolFiles, List<String> extraFiles) {
    StringBuilder trims = new StringBuilder();
    for (String spoolFile : spoolFiles) {
      trims.append("    spool_trim \"").append(spoolFile).append("\"\n");
    }
    for (String extraFile : extraFiles) {
      trims.append("    extra_trim \"").append(extraFile).append("\"\n");
    }
    List<String> lines = new ArrayList<>(List.of(
        "(",
        "  while kill -0 \"$workload_pid\" 2>/dev/null; do",
        trims.toString().stripTrailing(),
        "    sleep 1",
        "  done",
        ") &",
        "trim_watcher_pid=$!"));
    return String.join("\n", lines);
  }

  /**
   * The watcher is killed and reaped before archiving, so a trim cannot rotate or truncate a spool
   * file while `capped_stage` is reading it.
   */
  private static String stopSpoolTrimWatcher() {
    return String.join("\n", List.of(
        "kill \"$trim_watcher_pid\" 2>/dev/null || true",
        "wait \"$trim_watcher_pid\" 2>/dev/null || true"));
  }
}
