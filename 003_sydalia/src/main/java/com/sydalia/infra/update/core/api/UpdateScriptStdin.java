package com.sydalia.infra.update.core.api;

public class UpdateScriptStdin
{
}
