package com.jalsalix.apac;

import java.util.List;

/**
 * Abstracted source of package metadata + zip bytes for the resolver.
 */
public interface PackageProvider {

  /**
   * Lists every published version of {@code name} on the provider.
   *
   * @param name module name (non-empty).
   * @return possibly-empty list of versions.
   */
  List<VersionRange.Version> listVersions(String name);

  /**
   * Fetches and parses the package manifest for a specific
   * {@code (name, version)}.
   *
   * @param name    module name (non-empty).
   * @param version concrete version selected by the resolver.
   * @return parsed manifest.
   */
  PackageYaml readPackageYaml(String name, VersionRange.Version version);

  /**
   * Fetches the zip bytes for the chosen {@code (name, version)}.
   *
   * @param name    module name (non-empty).
   * @param version concrete version selected by the resolver.
   * @return raw zip bytes.
   */
  byte[] fetchZip(String name, VersionRange.Version version);
}
