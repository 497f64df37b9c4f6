package com.github.jksiezni.permissive;

/**
 * Stand-in for Permissive's listener (no registry here serves Permissive): told the permissions
 * that stay refused after the request.
 */
public interface PermissionsRefusedListener {
    void onPermissionsRefused(String[] permissions);
}
