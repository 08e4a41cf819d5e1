package com.jalsalix.apac;

import com.jalsalix.apac.tui.Tui;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.nio.file.AccessDeniedException;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

/**
 * Tool entry point. The caller passes exactly one action flag plus its
 * positionals and modifiers; the matching sub-flow runs and its exit
 * code is returned to the shell.
 */
public final class Main {
  public static void main(String[] args) {
    int code = run(args, System.out, System.err);
    System.exit(code);
  }

  /**
   * Top-level entry point used by {@link #main}. Parses {@code args},
   * dispatches to one of the per-action sub-flows, and returns the exit
   * code. Wrapping {@code main} this way keeps {@code System.exit} out
   * of the dispatch path and lets callers capture stdout / stderr.
   *
   * @param args raw command-line args.
   * @param out  stdout sink.
   * @param err  stderr sink.
   * @return the exit code. 0 = success; 1 = user-error (bad args /
   *         missing file / refusal / filesystem problems); 2 = apac
   *         failure reported with an error code.
   */
  public static int run(String[] args, PrintStream out, PrintStream err) {
    Options options = buildOptions();
    CommandLine line;
    try {
      DefaultParser parser = new DefaultParser();
      // Unknown flags and similar problems end up here and exit with code 1 before any action
      // runs.
      line = parser.parse(options, args);
    } catch (ParseException e) {
      err.println("apac: " + e.getMessage());
      printUsage(err, options);
      return 1;
    }

    // -h / --help takes precedence over every other flag.
    if (line.hasOption("h")) {
      printUsage(out, options);
      return 0;
    }
    // Version is checked after help, so passing -h together with -v prints only the usage text.
    if (line.hasOption("v")) {
      out.println(versionString());
      return 0;
    }

    Action action;
    try {
      action = pickAction(line);
    } catch (UsageException e) {
      err.println("apac: " + e.getMessage());
      printUsage(err, options);
      return 1;
    }

    // Validate that only modifiers valid for the chosen action are
    // present. Mixing an `-f` against `-u` is a usage error rather
    // than "the flag is silently ignored" — the user is almost always
    // confused if they type this combination, and a loud failure
    // is the kinder outcome.
    try {
      validateModifiers(line, action);
    } catch (UsageException e) {
      err.println("apac: " + e.getMessage());
      printUsage(err, options);
      return 1;
    }

    Tui.Mode tuiMode;
    try {
      tuiMode = pickTuiMode(line);
    } catch (UsageException e) {
      err.println("apac: " + e.getMessage());
      printUsage(err, options);
      return 1;
    }

    // The TUI is created only after every usage check passes, and the finally block below always
    // closes it, including on early returns.
    Tui tui = Tui.create(tuiMode, out, err);
    try {
      switch (action) {
        case INSTALL:   return runInstall(line, tui, err);
        case UNINSTALL: return runUninstall(line, tui, err);
        case LIST:      return runList(line, tui, out, err);
        case LOCKFILE:  return runLockfile(line, tui, err);
        case PACKAGE:   return runPackage(line, tui, err);
        case SEARCH:    return runSearch(line, tui, out, err);
        case PUBLISH:   return runPublish(line, tui, out, err);
        case ARCGEN:    return runArcgen(line, tui, err);
        default:
          err.println("apac: unknown action");
          return 1;
      }
    } catch (Publisher.PublishException e) {
      err.println("apac: " + e.code() + ": " + e.getMessage());
      return 2;
    } catch (RegistryClient.RegistryException e) {
      err.println("apac: " + e.code() + ": " + e.getMessage());
      return 2;
    } catch (Packager.PackageValidationException e) {
      err.println("apac: " + e.code() + ": " + e.getMessage());
      return 2;
    } catch (Installer.ZipUnsafeEntryException e) {
      err.println("apac: " + e.code() + ": " + e.getMessage());
      return 2;
    } catch (Uninstaller.PackageNotInstalledException e) {
      err.println("apac: " + e.getMessage());
      return 1;
    } catch (IllegalArgumentException e) {
      err.println("apac: " + e.getMessage());
      return 1;
    } catch (AccessDeniedException e) {
      // Permission failures get their own branch (separate from
      // FileSystemException) so the wording is permission-shaped
      // rather than "filesystem error". Hint tailors to the host OS:
      // Windows users get an Administrator hint, others a sudo hint.
      String os = System.getProperty("os.name", "").toLowerCase();
      String hint = os.contains("windows")
          ? "re-run apac from an Administrator console"
          : "re-run with sudo (or check the directory's ownership)";
      err.println("apac: permission denied: " + e.getMessage()
          + " (" + hint + ")");
      return 1;
    } catch (FileSystemException e) {
      // Other filesystem-layer problems. Falls back to the exception
      // class name / message when reason or file are not set.
      String reason = e.getReason() != null ? e.getReason() : e.getClass().getSimpleName();
      String path = e.getFile() != null ? e.getFile() : e.getMessage();
      err.println("apac: filesystem error: " + reason + ": " + path);
      return 1;
    } catch (Exception e) {
      err.println("apac: " + e.getMessage());
      return 1;
    } finally {
      tui.close();
    }
  }

  /**
   * Builds the apac action / modifier / misc flag set.
   */
  private static Options buildOptions() {
    Options o = new Options();
    // Actions — exactly one may be present per invocation.
    o.addOption(new Option("i", "install", false,
        "install a package: <name[@ver]>; with -f, the positional is a local zip path"));
    o.addOption(new Option("u", "uninstall", false,
        "remove an installed package: <name>"));
    // -l / --list: with <name> it lists the package's published
    // versions; with <name>@<version> it prints that version's manifest.
    o.addOption(new Option("l", "list", false,
        "list a package's published versions, or print one version's manifest: <name[@ver]>"));
    o.addOption(Option.builder("lf").longOpt("lockfile")
        .desc("list packages recorded in the target's lockfile")
        .build());
    o.addOption(new Option("p", "package", false,
        "package the source directory into a zip: <path>"));
    o.addOption(new Option("s", "search", false,
        "search the registry for packages matching the query: <query>"));
    o.addOption(Option.builder("pub").longOpt("publish")
        .desc("publish a package zip to the registry: <zip-path>")
        .build());
    o.addOption(Option.builder("ag").longOpt("arcgen")
        .desc("generate an apac package source skeleton: -ag <group> <name> for the Java/Maven layout, -ag -sm <name> for the simple layout")
        .build());

    // Modifiers — only meaningful with specific actions; validated
    // inside the dispatcher.
    o.addOption(new Option("f", "file", false,
        "modifier on -i: treat the install argument as a local zip path"));
    // -fc / --force is a force-install override that bypasses the
    // resolver's compatibility check.
    o.addOption(Option.builder("fc").longOpt("force")
        .desc("modifier on -i: bypass the resolver's compatibility check")
        .build());
    o.addOption(new Option("g", "global", false,
        "modifier on -i/-u/-lf: target the system-globals tier"));
    // -sm selects the flat layout produced by `-ag -sm <name>`.
    // Boolean flag — no value follows.
    o.addOption(Option.builder("sm").longOpt("simple")
        .desc("modifier on -ag: produce the Aussom-only flat layout instead of the Java/Maven default")
        .build());

    // Misc.
    o.addOption(Option.builder("vb").longOpt("verbose")
        .desc("verbose output")
        .build());
    o.addOption(Option.builder("ntui").longOpt("no-tui")
        .desc("force plain-text output even on a TTY")
        .build());
    o.addOption(Option.builder("ftui").longOpt("force-tui")
        .desc("force ANSI output even when stdout is not detected as a TTY")
        .build());
    o.addOption(new Option("h", "help", false, "print this message"));
    o.addOption(new Option("v", "version", false, "print version information"));
    return o;
  }

  /**
   * Returns the action the user requested. Exactly one action flag
   * must be present; zero or more than one is a usage error.
   *
   * @param line parsed command line.
   * @return the selected action; never null.
   * @throws UsageException when zero or more than one action is set.
   */
  private static Action pickAction(CommandLine line) {
    List<Action> selected = new ArrayList<Action>();
    if (line.hasOption("i")) selected.add(Action.INSTALL);
    if (line.hasOption("u")) selected.add(Action.UNINSTALL);
    if (line.hasOption("l")) selected.add(Action.LIST);
    if (line.hasOption("lf")) selected.add(Action.LOCKFILE);
    if (line.hasOption("p")) selected.add(Action.PACKAGE);
    // Each flag is tested on its own so that any combination can be seen, which lets two actions
    // given together be reported as a conflict.
    if (line.hasOption("s"))   selected.add(Action.SEARCH);
    if (line.hasOption("pub")) selected.add(Action.PUBLISH);
    if (line.hasOption("ag"))  selected.add(Action.ARCGEN);
    if (selected.isEmpty()) {
      throw new UsageException(
          "expected one action flag (-i, -u, -l, -lf, -p, -s, -pub, or -ag)");
    }
    if (selected.size() > 1) {
      throw new UsageException(
          "action flags are mutually exclusive: pick one of -i, -u, -l, -lf, -p, -s, -pub, -ag");
    }
    return selected.get(0);
  }

  /**
   * Validates that every modifier on the command line is legal for the
   * selected action. Errors loudly when the user combines -f against
   * -u (or any other pair) rather than silently dropping the flag —
   * silent drops in an installer tool are how an unattended install
   * eventually targets the wrong tier.
   */
  private static void validateModifiers(CommandLine line, Action action) {
    if (line.hasOption("f") && action != Action.INSTALL) {
      throw new UsageException("-f / --file is valid only with -i / --install");
    }
    if (line.hasOption("fc") && action != Action.INSTALL) {
      throw new UsageException(
          "-fc / --force is valid only with -i / --install");
    }
    // -g is honored on -i / -u / -lf. The other actions don't have a
    // tier concept and silently ignoring -g would be a footgun.
    if (line.hasOption("g") && (action == Action.LIST
        || action == Action.PACKAGE || action == Action.SEARCH
        || action == Action.PUBLISH || action == Action.ARCGEN)) {
      throw new UsageException(
          "-g / --global does not apply to " + actionFlagName(action));
    }
    // -sm is the only modifier for -ag — any other action combining
    // it is a usage error rather than a silent drop.
    if (line.hasOption("sm") && action != Action.ARCGEN) {
      throw new UsageException(
          "-sm / --simple is valid only with -ag / --arcgen");
    }
  }

  /**
   * Pretty-prints the action's flag name for error messages
   * (e.g. {@code "-l / --list"}). Used by {@link #validateModifiers}.
   */
  private static String actionFlagName(Action action) {
    switch (action) {
      case INSTALL:   return "-i / --install";
      case UNINSTALL: return "-u / --uninstall";
      case LIST:      return "-l / --list";
      case LOCKFILE:  return "-lf / --lockfile";
      case PACKAGE:   return "-p / --package";
      case SEARCH:    return "-s / --search";
      case PUBLISH:   return "-pub / --publish";
      case ARCGEN:    return "-ag / --arcgen";
      default:        return action.name();
    }
  }

  /**
   * Picks the {@link Tui.Mode} from the misc flags. {@code -ntui}
   * forces {@link Tui.Mode#OFF}; {@code -ftui} forces
   * {@link Tui.Mode#FORCE}; otherwise defaults to
   * {@link Tui.Mode#AUTO}.
   */
  private static Tui.Mode pickTuiMode(CommandLine line) {
    boolean noTui = line.hasOption("ntui");
    boolean forceTui = line.hasOption("ftui");
    if (noTui && forceTui) {
      throw new UsageException("-ntui and -ftui are mutually exclusive");
    }
    if (noTui)     return Tui.Mode.OFF;
    if (forceTui)  return Tui.Mode.FORCE;
    return Tui.Mode.AUTO;
  }

  /**
   * Dispatches the -i / --install action. When {@code -f} is set the
   * single positional is a local zip path; otherwise it is a registry
   * package name with an optional version range.
   *
   * @return exit code.
   */
  private static int runInstall(CommandLine line, Tui tui, PrintStream err) throws Exception {
    boolean fromFile = line.hasOption("f");
    boolean forced = line.hasOption("fc");
    // The null check runs before the count check, so running with no argument and running with
    // several give different messages.
    String arg = singlePositional(line);
    if (arg == null) {
      err.println("apac: -i requires <name[@version]> or, with -f, a zip path");
      return 1;
    }
    if (tooManyPositionals(line)) {
      err.println("apac: -i takes a single argument; got: " + line.getArgList());
      return 1;
    }
    Installer installer = pickInstaller(line);
    if (fromFile) {
      // When -f is set, the argument is a plain path and is not split on @.
      Path zipPath = Path.of(arg);
      if (!Files.isRegularFile(zipPath)) {
        err.println("apac: zip not found: " + arg);
        return 1;
      }
      installer.installLocalZip(zipPath, forced, tui);
      return 0;
    }

    // Registry path — parse name[@versionRange] and resolve through
    // the registry + ranges + installer.
    ParsedInstallTarget parsed = parseInstallTarget(arg);
    Config config = Config.load();
    RegistryClient client = new RegistryClient(config.getRegistry());
    Registry registry = new Registry(client);
    installer.installFromRegistry(parsed.name, parsed.range, forced, tui, registry);
    return 0;
  }

  /**
   * Splits an {@code -i} argument into its package name and version
   * range. The grammar is {@code <name>} or {@code <name>@<range>},
   * where {@code <range>} is parsed by {@link VersionRange#parse}.
   * When the {@code @} is absent the range defaults to {@code *}.
   *
   * @param arg raw {@code -i} argument (non-null).
   * @return parsed name+range pair; range is never null.
   */
  private static ParsedInstallTarget parseInstallTarget(String arg) {
    int at = arg.indexOf('@');
    if (at < 0) {
      return new ParsedInstallTarget(arg, VersionRange.parse("*"));
    }
    String name = arg.substring(0, at);
    String rangeText = arg.substring(at + 1);
    // An IllegalArgumentException from VersionRange.parse is turned
    // into a clean stderr line + exit code 1 by run's try/catch.
    return new ParsedInstallTarget(name, VersionRange.parse(rangeText));
  }

  /**
   * Tuple of the name and range parsed from {@code -i <name[@range]>}.
   * Not exported; only used inside {@link Main#runInstall}.
   */
  private static final class ParsedInstallTarget {
    final String name;
    final VersionRange range;
    ParsedInstallTarget(String name, VersionRange range) {
      this.name = name;
      this.range = range;
    }
  }

  /**
   * Dispatches the -s / --search action. Takes a single positional
   * query string and hands it to {@link Searcher}.
   *
   * @return exit code.
   */
  private static int runSearch(CommandLine line, Tui tui, PrintStream out, PrintStream err)
      throws Exception {
    String query = singlePositional(line);
    if (query == null) {
      err.println("apac: -s requires a query");
      return 1;
    }
    if (tooManyPositionals(line)) {
      err.println("apac: -s takes a single argument; got: " + line.getArgList());
      return 1;
    }
    Config config = Config.load();
    RegistryClient client = new RegistryClient(config.getRegistry());
    Searcher searcher = new Searcher(client, tui, out);
    searcher.search(query);
    return 0;
  }

  /**
   * Dispatches the -pub / --publish action. Takes a single positional
   * zip-path and calls {@link Publisher#publish(Path, String)} with the
   * configured publish key.
   *
   * @return exit code.
   */
  private static int runPublish(CommandLine line, Tui tui, PrintStream out, PrintStream err)
      throws Exception {
    String arg = singlePositional(line);
    if (arg == null) {
      err.println("apac: -pub requires a zip path");
      return 1;
    }
    if (tooManyPositionals(line)) {
      err.println("apac: -pub takes a single argument; got: " + line.getArgList());
      return 1;
    }
    Config config = Config.load();
    RegistryClient client = new RegistryClient(config.getRegistry());
    Publisher publisher = new Publisher(client, tui);
    publisher.publish(Path.of(arg), config.getPublishKey());
    return 0;
  }

  /**
   * Dispatches the -ag / --arcgen action. Generates an apac package
   * source skeleton rooted at the current working directory.
   * Positionals depend on the {@code -sm} modifier:
   *
   * <ul>
   *   <li>Default: two positionals required — {@code <group>} and
   *       {@code <name>} — for the Java/Maven layout.</li>
   *   <li>{@code -sm}: one positional required — {@code <name>} —
   *       for the simple layout.</li>
   * </ul>
   *
   * @return exit code (0 on success; 1 on a bad positional count).
   */
  private static int runArcgen(CommandLine line, Tui tui, PrintStream err)
      throws Exception {
    boolean simple = line.hasOption("sm");
    List<String> args = line.getArgList();
    // Path.of("") resolves against the JVM's working directory, so the skeleton is created
    // wherever apac was launched from.
    Path cwd = Path.of("").toAbsolutePath();
    if (simple) {
      if (args.size() != 1) {
        err.println("apac: -ag -sm requires exactly one argument: <name>");
        return 1;
      }
      Arcgen.generateSimple(cwd, args.get(0), tui);
    } else {
      if (args.size() != 2) {
        err.println("apac: -ag requires exactly two arguments: <group> <name>");
        return 1;
      }
      Arcgen.generateDefault(cwd, args.get(0), args.get(1), tui);
    }
    return 0;
  }

  /**
   * Dispatches the -u / --uninstall action. Takes a single positional
   * package name. Honors {@code -g} to switch the tier from the
   * default local apac directory to the system-globals directory.
   *
   * @return exit code (0 on success; 1 on caller-error).
   */
  private static int runUninstall(CommandLine line, Tui tui, PrintStream err) throws Exception {
    String name = singlePositional(line);
    if (name == null) {
      err.println("apac: -u requires a package name");
      return 1;
    }
    if (tooManyPositionals(line)) {
      err.println("apac: -u takes a single argument; got: " + line.getArgList());
      return 1;
    }
    Uninstaller uninstaller = pickUninstaller(line);
    uninstaller.uninstall(name, tui);
    return 0;
  }

  /**
   * Dispatches the -l / --list action. Accepts {@code <name>} or
   * {@code <name>@<version>}; the raw token is forwarded to
   * {@link Lister}. Multiple-positional input is a usage error.
   *
   * <p>The registry URL is read from {@link Config#getRegistry()}.
   *
   * @return exit code.
   */
  private static int runList(CommandLine line, Tui tui, PrintStream out, PrintStream err)
      throws Exception {
    String arg = singlePositional(line);
    if (arg == null) {
      err.println("apac: -l requires <name> or <name>@<version>");
      return 1;
    }
    if (tooManyPositionals(line)) {
      err.println("apac: -l takes a single argument; got: " + line.getArgList());
      return 1;
    }
    Config config = Config.load();
    RegistryClient client = new RegistryClient(config.getRegistry());
    Lister lister = new Lister(client, tui, out);
    lister.show(arg);
    return 0;
  }

  /**
   * Dispatches the -lf / --lockfile action. Reads the lockfile at the
   * tier indicated by {@code -g} (local {@code aussom.lock} by
   * default; system-globals {@code aussom.lock} when {@code -g} is
   * set) and prints one {@code name version [forced]} line per
   * recorded entry through the TUI.
   *
   * @return exit code (0 on success).
   */
  private static int runLockfile(CommandLine line, Tui tui, PrintStream err) throws Exception {
    Path lockPath = pickLockfilePath(line);
    tui.info("Reading " + lockPath);
    tui.startStatus("Listing");
    try {
      tui.tickStatus(50);
      if (!Files.isRegularFile(lockPath)) {
        // Missing lockfile is not an error — fresh projects simply
        // have nothing in their lockfile yet.
        tui.tickStatus(100);
        return 0;
      }
      Lockfile lock = Lockfile.read(lockPath);
      // total is at least 1, so the progress math below never divides by zero. With 4 entries the
      // ticks are 62, 75, 87 and 100.
      int total = Math.max(lock.entries().size(), 1);
      int done = 0;
      for (Lockfile.Entry e : lock.entries()) {
        String suffix = e.isForced() ? " [forced]" : "";
        tui.println(e.getName() + " " + e.getVersion() + suffix);
        done++;
        // The multiplication happens before the integer division, so the scale runs from 50 to 100
        // without truncating to zero.
        tui.tickStatus(50 + (50 * done / total));
      }
      tui.tickStatus(100);
      return 0;
    } finally {
      tui.endStatus(null);
    }
  }

  /**
   * Dispatches the -p / --package action. Reads a single positional
   * path naming a package source root and writes a zipped archive
   * into the current working directory.
   *
   * @return exit code (0 on success; 1 on caller-error).
   */
  private static int runPackage(CommandLine line, Tui tui, PrintStream err) throws Exception {
    String arg = singlePositional(line);
    if (arg == null) {
      err.println("apac: -p requires a path");
      return 1;
    }
    if (tooManyPositionals(line)) {
      err.println("apac: -p takes a single argument; got: " + line.getArgList());
      return 1;
    }
    Path source = Path.of(arg);
    Packager.packageToCwd(source, tui);
    return 0;
  }

  /**
   * Constructs an {@link Installer} for the requested install tier.
   * Local tier reads cwd at call time so each command line picks up a
   * fresh {@code Path.of("")}. The global tier ensures the system-
   * globals directory exists and is writable BEFORE any install attempt
   * so the user gets a clear error rather than a vague filesystem
   * failure.
   */
  private static Installer pickInstaller(CommandLine line) {
    if (line.hasOption("g")) {
      // The existence check runs first, so a missing directory is reported as missing rather than
      // as not writable.
      requireGlobalsDirExists();
      requireGlobalsDirWritable();
      return Installer.forGlobal();
    }
    // The local tier is the absolute working directory, resolved at the moment this runs.
    return new Installer(Path.of("").toAbsolutePath());
  }

  /**
   * Constructs an {@link Uninstaller} for the requested uninstall
   * tier. Mirrors {@link #pickInstaller}.
   */
  private static Uninstaller pickUninstaller(CommandLine line) {
    if (line.hasOption("g")) {
      requireGlobalsDirExists();
      requireGlobalsDirWritable();
      return Uninstaller.forGlobal();
    }
    return new Uninstaller(Path.of("").toAbsolutePath());
  }

  /**
   * Fails fast when the system-globals directory does not exist on
   * disk. Apac intentionally does NOT create globals from scratch —
   * the install path is owned by the apac installer, and the user
   * wants to see a missing directory explicitly rather than have apac
   * paper over it.
   *
   * @throws RuntimeException with a path-containing message when the
   *                          directory is missing.
   */
  private static void requireGlobalsDirExists() {
    Path modules = SystemGlobals.getModulesDir();
    if (!Files.isDirectory(modules)) {
      throw new RuntimeException("apac system-globals directory not found at "
          + modules + "; re-run the apac installer or have an administrator"
          + " restore the directory");
    }
  }

  /**
   * Fails fast when the current user cannot write to the system-
   * globals directory, as reported by
   * {@link SystemGlobals#isWritable()}. The message carries both the
   * path and a per-OS hint (sudo on POSIX, Administrator on Windows).
   */
  private static void requireGlobalsDirWritable() {
    if (SystemGlobals.isWritable()) return;
    Path modules = SystemGlobals.getModulesDir();
    String os = System.getProperty("os.name", "").toLowerCase();
    String hint;
    if (os.contains("windows")) {
      hint = "re-run apac from an Administrator console";
    } else {
      hint = "re-run with sudo";
    }
    throw new RuntimeException("permission denied: " + modules
        + " (current user cannot write to the system-globals directory;"
        + " " + hint + ")");
  }

  /**
   * Returns the single positional argument the user supplied, or
   * {@code null} if none was passed. The dispatcher is responsible for
   * rejecting the multi-positional shape separately.
   */
  private static String singlePositional(CommandLine line) {
    List<String> args = line.getArgList();
    if (args.isEmpty()) return null;
    String first = args.get(0);
    // An empty first argument, such as "", is treated as no argument at all.
    return first == null || first.isEmpty() ? null : first;
  }

  /**
   * Returns true if more than one positional was passed. Used by the
   * dispatcher to reject {@code apac -i foo bar} loudly rather than
   * silently consuming only the first.
   */
  private static boolean tooManyPositionals(CommandLine line) {
    // Any second positional counts, so apac -i foo bar is rejected instead of installing only foo.
    return line.getArgList().size() > 1;
  }

  /**
   * Resolves the lockfile path that {@code -lf} should read, honoring
   * {@code -g} by switching to the system-globals directory.
   *
   * @param line parsed command line; {@code -g} is consulted here.
   * @return path to {@code aussom.lock} in the chosen tier.
   */
  private static Path pickLockfilePath(CommandLine line) {
    if (line.hasOption("g")) {
      // The global lockfile sits inside the modules directory and not at its parent.
      return SystemGlobals.getModulesDir().resolve("aussom.lock");
    }
    return Path.of("").toAbsolutePath().resolve("aussom.lock");
  }

  /**
   * Pretty-prints the action / flag summary. Apache Commons CLI's
   * {@link HelpFormatter} renders the wrapped option descriptions so
   * the help text stays in sync with the {@link Options} we built.
   */
  private static void printUsage(PrintStream stream, Options options) {
    HelpFormatter f = new HelpFormatter();
    PrintWriter pw = new PrintWriter(stream);
    // The 100 sets the line width used to wrap the help text.
    f.printHelp(pw, 100, "apac [options]", null, options, 1, 2, null);
    pw.flush();
  }

  /**
   * Returns a single-line version banner. Pulled from the jar
   * manifest's {@code Implementation-Version} attribute when present;
   * defaults to {@code "(dev)"} when running out of an unpackaged
   * class directory.
   */
  private static String versionString() {
    String v = Main.class.getPackage().getImplementationVersion();
    // When the manifest has no version attribute, such as when running from plain class
    // directories, the banner reads "(dev)".
    if (v == null || v.isEmpty()) v = "(dev)";
    return "apac " + v;
  }

  /**
   * Closed set of top-level actions.
   */
  private enum Action {
    INSTALL, UNINSTALL, LIST, LOCKFILE, PACKAGE, SEARCH, PUBLISH, ARCGEN
  }

  /**
   * Caller-error from the command-line parser. Distinct from the
   * various runtime exception types the rest of apac raises so the
   * top-level handler can return one stable exit code (1) for any
   * usage problem.
   */
  private static final class UsageException extends RuntimeException {
    UsageException(String message) { super(message); }
  }

  private Main() {}
}
