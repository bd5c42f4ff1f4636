${args.envVarCommands}COPY [${args.buildArtifacts}, "/srv/hops/custom_commands/"]
${args.packageAuthCaSetup}
${args.packageAuthEnvDirectives}
RUN${args.packageAuthRunMounts} ${args.secretExports}cd /srv/hops/custom_commands && bash ${args.commandScript}
