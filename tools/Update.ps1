# Started by AppUpdates.handoff: waits for the app to exit, checks the installer's hash, runs it and
# reopens the app when asked.
param(
    [int]$ParentId,
    [string]$Installer,
    [string]$ExpectedHash,
    [string]$InstallDir,
    [string]$Version,
    [string]$Reopen = "0",
    [string]$ResumeVpn = "0"
)
$ErrorActionPreference = "Stop"
Write-Output "Installing $Version"
$parent = Get-Process -Id $ParentId -ErrorAction SilentlyContinue
if ($parent -and -not $parent.WaitForExit(60000)) {
    throw "Mess VPN did not exit"
}
if ((Get-FileHash -Algorithm SHA256 -LiteralPath $Installer).Hash.ToLowerInvariant() -ne $ExpectedHash) {
    throw "Installer hash mismatch"
}
Start-Process -FilePath $Installer -Wait
if ($Reopen -eq "1") {
    Start-Process -FilePath (Get-ChildItem -LiteralPath $InstallDir -Filter *.exe | Select-Object -First 1).FullName
}
